/*
 * Starts one in-process ResourceManager that uses HWCapacityScheduler and has two queues. It then
 * submits applications as named remote users and reads back the queue the RM recorded for each
 * one. The @BeforeClass setup runs once, so all tests share the static rm and its table of apps
 * until @AfterClass stops it. Group lookup returns no groups, except where the static override
 * gives a user a group, so the queue mapping applies to alice and not to bob. The last test reads
 * the scheduler's monitor manager to check which edit policies it runs.
 */
package org.apache.hadoop.yarn.server.resourcemanager.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import org.apache.hadoop.security.NullGroupsMapping;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationRequest;
import org.apache.hadoop.yarn.api.protocolrecords.SubmitApplicationRequest;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.monitor.superior.EmptySchedulingEditPolicy4Superior;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stock ResourceManager loading HWCapacityScheduler, with the group mapping g:grp:mapped, and
 * the empty monitor policy.
 */
public class TestHWCapacityScheduler {
  private static ResourceManager rm;

  @BeforeClass
  public static void startResourceManager() {
    YarnConfiguration conf = new YarnConfiguration();
    for (String key : new String[] {YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_ADMIN_ADDRESS,
        YarnConfiguration.RM_SCHEDULER_ADDRESS, YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS,
        YarnConfiguration.RM_WEBAPP_ADDRESS}) {
      // Port 0 on the loopback address lets the OS pick a free port for each RM endpoint, so a
      // second RM or another test run on the same host does not clash.
      conf.set(key, "127.0.0.1:0");
    }
    conf.set(YarnConfiguration.RM_SCHEDULER, HWCapacityScheduler.class.getName());
    // The capacities of the children of root are percentages that must add up to 100, here 50 +
    // 50.
    conf.set("yarn.scheduler.capacity.root.queues", "default,mapped");
    conf.set("yarn.scheduler.capacity.root.default.capacity", "50");
    conf.set("yarn.scheduler.capacity.root.mapped.capacity", "50");
    // The rule has the form g:group:queue, so apps of any user in group grp are placed in queue
    // mapped, whatever queue they ask for.
    conf.set("yarn.scheduler.capacity.queue-mappings", "g:grp:mapped");
    // NullGroupsMapping gives no groups for any user. Only the static override below adds one, so
    // alice has grp and every other user, such as bob, has none.
    conf.set("hadoop.security.group.mapping", NullGroupsMapping.class.getName());
    conf.set("hadoop.user.group.static.mapping.overrides", "alice=grp");
    // With monitors enabled, the scheduler builds its monitor manager from the policy list below;
    // emptyPolicyIsMonitored depends on this.
    conf.setBoolean(YarnConfiguration.RM_SCHEDULER_ENABLE_MONITORS, true);
    conf.set(YarnConfiguration.RM_SCHEDULER_MONITOR_POLICIES,
        EmptySchedulingEditPolicy4Superior.class.getName());
    rm = new ResourceManager();
    rm.init(conf);
    rm.start();
  }

  @AfterClass
  public static void stopResourceManager() {
    rm.stop();
  }

  /**
   * Both RPCs run inside doAs, so ClientRMService sees the given user as the caller and owner of
   * the app. The queue is read right after submitApplication returns, with no wait, so the app and
   * its placed queue must already be in the RM context by then.
   */
  private static String submittedQueue(String user) throws Exception {
    ApplicationId appId = UserGroupInformation.createRemoteUser(user).doAs(
        (PrivilegedExceptionAction<ApplicationId>) () -> {
          ApplicationId id = rm.getClientRMService()
              .getNewApplication(GetNewApplicationRequest.newInstance()).getApplicationId();
          rm.getClientRMService().submitApplication(SubmitApplicationRequest.newInstance(
              ApplicationSubmissionContext.newInstance(id, "app", "default", Priority.newInstance(0),
                  ContainerLaunchContext.newInstance(null, null, Collections.singletonList("true"),
                      null, null, null), false, true, 1, Resource.newInstance(1024, 1))));
          return id;
        });
    return rm.getRMContext().getRMApps().get(appId).getQueue();
  }

  @Test
  public void userWithoutGroupsKeepsTheSubmittedQueue() throws Exception {
    // bob has no groups, so no mapping rule matches and the requested "default" is kept.
    assertEquals("default", submittedQueue("bob"));
  }

  @Test
  public void groupMemberGoesToTheMappedQueue() throws Exception {
    // alice gets grp from the static override, so g:grp:mapped moves her app from "default" to
    // "mapped".
    assertEquals("mapped", submittedQueue("alice"));
  }

  @Test
  public void emptyPolicyIsMonitored() {
    // The cast needs HWCapacityScheduler to be a CapacityScheduler. isSameConfiguredPolicies
    // compares the configured policy class names with this one-name set.
    assertTrue(((CapacityScheduler) rm.getResourceScheduler()).getSchedulingMonitorManager()
        .isSameConfiguredPolicies(
            Collections.singleton(EmptySchedulingEditPolicy4Superior.class.getName())));
  }
}
