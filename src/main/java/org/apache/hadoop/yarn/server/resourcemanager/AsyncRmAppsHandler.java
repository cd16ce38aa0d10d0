/*
 * Tracks whether resource manager application recovery is done through a latch that callers can
 * poll or wait on, and creates the async app manager.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.yarn.server.resourcemanager.recovery.AsyncZKRMStateStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncRmAppsHandler extends RMAppsHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(AsyncZKRMStateStore.class);

  /**
   * Starts at zero, so until recovery is marked incomplete every wait returns at once.
   */
  private volatile CountDownLatch isRMAppsRecoveryCompleted = new CountDownLatch(0);

  public RMAppManager createRMAppManager() {
    ResourceManager rm = getRM();
    return new RMAppManagerAsync(rm.rmContext, rm.scheduler, rm.masterService,
        rm.applicationACLsManager, rm.getConfig());
  }

  public RMAppManager getRMAppManager() {
    return getRM().rmAppManager;
  }

  public void checkAndWaitAppsRecovery() {
    try {
      isRMAppsRecoveryCompleted.await();
    } catch (InterruptedException e) {
      LOG.error("Error occured while checking and waiting for "
          + "application recovery", e);
      Thread.currentThread().interrupt();
    }
  }

  public boolean isRMRecoveryCompleted(boolean wait) {
    try {
      if (wait) {
        isRMAppsRecoveryCompleted.await();
        return true;
      }
      return isRMAppsRecoveryCompleted.getCount() < 1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      // Interruption restores the thread's flag and reports recovery as not completed.
      return false;
    }
  }

  /**
   * Always counts down the current latch, releasing its waiters; passing false then installs a
   * fresh one-count latch so later waits block until a further call.
   */
  public void setRMAppsRecoveryCompleted(boolean rmAppsRecoveryStatus) {
    isRMAppsRecoveryCompleted.countDown();
    if (!rmAppsRecoveryStatus) {
      isRMAppsRecoveryCompleted = new CountDownLatch(1);
    }
  }
}
