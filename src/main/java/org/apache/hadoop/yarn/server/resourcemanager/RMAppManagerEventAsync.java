/*
 * Dispatcher event for recovering one application asynchronously. It carries the application id
 * together with the recovered state-store snapshot, from which
 * RMAppManagerAsync.handleAsyncRecovered reads that application's state.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.event.AbstractEvent;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore;

public class RMAppManagerEventAsync extends AbstractEvent<RMAppManagerEventAsync.Type> {

  /** The one event type, registered on its own: Hadoop's RMAppManagerEventType cannot grow. */
  public enum Type {
    APP_ASYNC_RECOVERED
  }

  /**
   * The whole RMState is kept, not just this application's entry.
   */
  private RMStateStore.RMState state;
  private final ApplicationId applicationId;

  public RMAppManagerEventAsync(ApplicationId applicationId,
      Type type, RMStateStore.RMState state) {
    super(type);
    this.applicationId = applicationId;
    this.state = state;
  }

  public RMStateStore.RMState getState() {
    return state;
  }

  public ApplicationId getApplicationId() {
    return applicationId;
  }
}
