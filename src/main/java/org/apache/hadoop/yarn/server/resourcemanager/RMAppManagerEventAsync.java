package org.apache.hadoop.yarn.server.resourcemanager;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore;

/**
 * Event that carries the whole stored RM state so the handler can look up one application's saved
 * data.
 */
public class RMAppManagerEventAsync extends RMAppManagerEvent {

  private RMStateStore.RMState state;
  private final ApplicationId applicationId;

  public RMAppManagerEventAsync(ApplicationId applicationId,
      RMAppManagerEventType type, RMStateStore.RMState state) {
    super(applicationId, type);
    // Kept as its own field so getApplicationId returns the id given here, overriding the parent's
    // getter.
    this.applicationId = applicationId;
    this.state = state;
  }

  public RMStateStore.RMState getState() {
    return state;
  }

  @Override
  public ApplicationId getApplicationId() {
    return applicationId;
  }
}
