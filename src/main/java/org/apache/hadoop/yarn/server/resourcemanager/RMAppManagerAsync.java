/*
 * Resource manager application manager that handles only completion and queue moves through the
 * normal event path. It adds a separate entry point for per-application async recovery. Recovery
 * events carry the whole stored state. handleAsyncRecovered picks one application from that state
 * and recovers it, logging any failure rather than propagating it.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.RMStateStore;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationStateData;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.YarnScheduler;
import org.apache.hadoop.yarn.server.security.ApplicationACLsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the list of applications for the resource manager.
 */
public class RMAppManagerAsync extends RMAppManager {

  private static final Logger LOG =
      LoggerFactory.getLogger(RMAppManagerAsync.class);

  public RMAppManagerAsync(RMContext context,
      YarnScheduler scheduler, ApplicationMasterService masterService,
      ApplicationACLsManager applicationACLsManager, Configuration conf) {
    super(context, scheduler, masterService, applicationACLsManager, conf);
  }

  @Override
  public void handle(RMAppManagerEvent event) {
    // Every event type is logged at info, in addition to the debug line below.
    LOG.info(event.getType().toString());
    ApplicationId applicationId = event.getApplicationId();
    LOG.debug("RMAppManager processing event for {} of type {}",
        applicationId, event.getType());
    switch (event.getType()) {
    case APP_COMPLETED: {
      finishApplication(applicationId);
      logApplicationSummary(applicationId);
      checkAppNumCompletedLimit();
    }
    break;
    case APP_MOVE: {
      // A failed move only logs a warning, and the event is not retried.
      try {
        moveApplicationAcrossQueue(
            applicationId, event.getTargetQueueForMove());
      } catch (YarnException e) {
        // Ignore rest of the processing and just log the error.
        LOG.warn("Move Application has failed: {}", e.getMessage());
      }
    }
    break;
    // Every other event type is logged as an error and has no effect.
    default:
      LOG.error("Invalid eventtype {}. Ignoring!", event.getType());
      break;
    }
  }

  /**
   * Handles APP_ASYNC_RECOVERED, so applications are recovered one event at a time through the
   * dispatcher.
   */
  public void handleAsyncRecovered(RMAppManagerEventAsync event) {
    ApplicationId applicationId = event.getApplicationId();
    try {
      LOG.info("APP_ASYNC_RECOVERED is starting....................");
      RMStateStore.RMState state = event.getState();
      // Looks up this application's entry in the event's full state snapshot; recoverApplication
      // receives both the entry and the snapshot.
      ApplicationStateData appState = state.getApplicationState()
          .get(event.getApplicationId());
      recoverApplication(appState, state);
    } catch (Exception e) {
      LOG.error("Error handling app async recover event for {}",
          applicationId.toString(), e);
    }
  }
}
