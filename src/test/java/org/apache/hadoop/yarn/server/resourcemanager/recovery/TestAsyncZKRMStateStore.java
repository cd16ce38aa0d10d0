/*
 * Runs three ResourceManagers one after another against one local ZooKeeper, with recovery on and
 * AsyncZKRMStateStore as the store. The first RM leaves two apps in the store, one still ACCEPTED
 * and one KILLED. Between restarts the test reads the znodes directly through Curator. The helpers
 * share one configuration built by conf, so only the RM class changes between runs. Each RM is
 * stopped before the next starts, so only one uses the state at a time.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.LocalZooKeeper;

import java.util.Collections;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationRequest;
import org.apache.hadoop.yarn.api.protocolrecords.KillApplicationRequest;
import org.apache.hadoop.yarn.api.protocolrecords.SubmitApplicationRequest;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.AsyncAppsResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppState;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.QueueMetrics;
import org.junit.Test;

/**
 * RMs on one ZooKeeper with AsyncZKRMStateStore: the apps of the incomplete list load before an
 * AsyncAppsResourceManager serves, the others after; a stock RM loads all in one phase.
 */
public class TestAsyncZKRMStateStore {

  /**
   * Turns on recovery, the async store, its async-fetch flag and the ZooKeeper address, and binds
   * every RM endpoint to a free loopback port.
   */
  private static YarnConfiguration conf(String zkAddress) {
    YarnConfiguration conf = new YarnConfiguration();
    conf.setBoolean(YarnConfiguration.RECOVERY_ENABLED, true);
    conf.set(YarnConfiguration.RM_STORE, AsyncZKRMStateStore.class.getName());
    conf.setBoolean(YarnPluginConfiguration.RM_ZK_STATE_STORE_ASYNC_FETCH, true);
    conf.set(YarnConfiguration.RM_ZK_ADDRESS, zkAddress);
    for (String key : new String[] {YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_ADMIN_ADDRESS,
        YarnConfiguration.RM_SCHEDULER_ADDRESS, YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS,
        YarnConfiguration.RM_WEBAPP_ADDRESS}) {
      conf.set(key, "127.0.0.1:0");
    }
    return conf;
  }

  private static ResourceManager start(ResourceManager rm, String zkAddress) {
    // QueueMetrics keeps its queue metrics in a static, JVM-wide registry. Clearing it lets each
    // new RM in this JVM build fresh metrics instead of reusing the previous RM's objects.
    QueueMetrics.clearQueueMetrics();
    rm.init(conf(zkAddress));
    rm.start();
    return rm;
  }

  /**
   * Runs as the current user, with the same submission context as the placement test: queue
   * "default", 1 attempt, 1024 MB, 1 vcore.
   */
  private static ApplicationId submit(ResourceManager rm) throws Exception {
    ApplicationId appId = rm.getClientRMService()
        .getNewApplication(GetNewApplicationRequest.newInstance()).getApplicationId();
    ApplicationSubmissionContext context = ApplicationSubmissionContext.newInstance(appId, "app",
        "default", Priority.newInstance(0), ContainerLaunchContext.newInstance(null, null,
            Collections.singletonList("true"), null, null, null), false, true, 1,
        Resource.newInstance(1024, 1));
    rm.getClientRMService().submitApplication(SubmitApplicationRequest.newInstance(context));
    return appId;
  }

  /**
   * Polls up to 300 times at 100 ms, about 30 s, and returns as soon as the app is known and in
   * the wanted state. After that, the assertEquals fails with the app id as the message and the
   * last seen state, or null if the RM never knew the app.
   */
  private static void waitFor(ResourceManager rm, ApplicationId appId, RMAppState state)
      throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      RMApp app = rm.getRMContext().getRMApps().get(appId);
      if (app != null && app.getState() == state) {
        return;
      }
      Thread.sleep(100);
    }
    RMApp app = rm.getRMContext().getRMApps().get(appId);
    assertEquals(appId.toString(), state, app == null ? null : app.getState());
  }

  @Test
  public void incompleteAppsLoadBeforeStartAndTheRestAfter() throws Exception {
    // Mini-cluster mode lets metrics sources registered again by later RMs in this JVM take unique
    // names instead of failing as duplicates.
    DefaultMetricsSystem.setMiniClusterMode(true);
    String zkAddress = LocalZooKeeper.start();

    ResourceManager rm1 = start(new AsyncAppsResourceManager(), zkAddress);
    ApplicationId accepted = submit(rm1);
    ApplicationId killed = submit(rm1);
    // ACCEPTED comes after the app has been saved, so both apps are in the store before one of
    // them is killed.
    waitFor(rm1, accepted, RMAppState.ACCEPTED);
    waitFor(rm1, killed, RMAppState.ACCEPTED);
    rm1.getClientRMService().forceKillApplication(KillApplicationRequest.newInstance(killed));
    // Waiting for KILLED before stop makes sure the final state reaches the store, so the next RMs
    // see one finished app and one unfinished app.
    waitFor(rm1, killed, RMAppState.KILLED);
    rm1.stop();

    // Up to 3 retries, 1000 ms apart. try-with-resources closes the client before the next RM
    // starts.
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(zkAddress, new RetryNTimes(3, 1000))) {
      zk.start();
      assertNotNull(zk.checkExists().forPath("/rmstore/ZKRMStateRoot/COMMIT"));
      // Only the ACCEPTED app is listed as incomplete; the killed one must be absent.
      assertEquals(Collections.singletonList(accepted.toString()),
          zk.getChildren().forPath("/rmstore/ZKRMStateRoot/INCOMPLETE_APPS_ROOT"));
    }

    ResourceManager rm2 = start(new AsyncAppsResourceManager(), zkAddress);
    // This is checked right after start with no polling: incomplete apps must be loaded before
    // start returns.
    assertTrue(rm2.getRMContext().getRMApps().containsKey(accepted));
    // The killed app is complete, so it may arrive after start, which is why this waits.
    waitFor(rm2, killed, RMAppState.KILLED);
    rm2.stop();

    // Same configuration, async store and flag included; the stock RM must have both apps, the
    // killed one already KILLED, as soon as start returns.
    ResourceManager stock = start(new ResourceManager(), zkAddress);
    assertTrue(stock.getRMContext().getRMApps().containsKey(accepted));
    assertEquals(RMAppState.KILLED, stock.getRMContext().getRMApps().get(killed).getState());
    stock.stop();
  }
}
