/*
 * Starts one harness for the whole class, with the shared-GPU plug-in, two GPUs and containers run
 * under a configured account. It checks the GPU environment each container gets and the executor's
 * log. It also rebuilds an allocation from a serialized mapping and confirms that killing the
 * containers leaves no GPU assigned. The tests share one NM, so state left by one test is visible
 * to the next.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ResourceMappings;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceHandlerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceAllocator;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceHandlerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedGpuResourcePlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A SharedResourceNodeManager with the shared-GPU plug-in and two stand-in GPUs. */
public class TestSharedResourceNodeManager {
  private static GpuNodeHarness harness;

  @BeforeClass
  public static void start() throws Exception {
    // Limit-users is off, and the test later expects the executor log to name this account
    // together with the container's user.
    harness = new GpuNodeHarness(String.join("\n",
        "gpu 0 FAKE-GPU GPU-0000 0000:3B:00.0 17179869184 0",
        "gpu 1 FAKE-GPU GPU-0001 0000:86:00.0 17179869184 0"),
        SharedResourceNodeManager.SHARED_RESOURCE_PLUGIN_CLASS, SharedGpuResourcePlugin.class.getName(),
        YarnConfiguration.NM_NONSECURE_MODE_LIMIT_USERS, "false",
        "yarn.nodemanager.linux-container-executor.user", "acct");
  }

  @AfterClass
  public static void stop() {
    harness.stop();
  }

  @Test
  public void nodeReportsItsGpus() throws Exception {
    List<NodeReport> nodes = harness.client.getNodeReports();
    assertEquals(1, nodes.size());
    // Both GPU lines written above should show up as a capability of 2.
    assertEquals(2, nodes.get(0).getCapability().getResourceValue("yarn.io/gpu"));
  }

  @Test
  public void containersGetOneGpuEachUntilTheyEnd() throws Exception {
    // The first container takes GPU 0; the second, while the first still holds it, takes GPU 1.
    ApplicationId firstApp = harness.submit(GpuNodeHarness.withGpus(256, 1, 1));
    Container first = harness.allocatedContainer(firstApp);
    Map<String, String> env = first.getLaunchContext().getEnvironment();
    assertEquals("0", env.get("YARN_GPU_DEVICES"));
    assertEquals("nvgpu", env.get("YARN_GPU_VENDOR"));
    // The expected values give the whole of GPU 0 ("0:1.0") and bind logical id FAKE_0 to physical
    // GPU 0.
    assertEquals("0:1.0", env.get("GPU_ALLOCATION_RATIO"));
    assertEquals("yarn.io/gpu:FAKE_0@100/100;FAKE_0:0", env.get("SUPERIOR_GPU_ALLOCATION_INFO"));
    assertEquals(1, first.getResourceMappings().getAssignedResources("sharedresource").size());
    ApplicationId secondApp = harness.submit(GpuNodeHarness.withGpus(256, 1, 1));
    Container second = harness.allocatedContainer(secondApp);
    assertEquals("1", second.getLaunchContext().getEnvironment().get("YARN_GPU_DEVICES"));
    // The log is read from logDir/<application>/<container>/container-executor.log.
    String executorLog = new String(Files.readAllBytes(Paths.get(harness.logDir,
        firstApp.toString(), first.getContainerId().toString(), "container-executor.log")),
        StandardCharsets.UTF_8);
    assertEquals("run-as=acct user=" + first.getUser() + "\n", executorLog);

    // A handler of a restarted NM rebuilds the binding from the stored mapping.
    ResourceMappings.AssignedResources stored = new ResourceMappings.AssignedResources();
    // Serializes the current mapping, parses it back and stores the parsed copy, so the handler
    // below sees only what survives a round trip through bytes.
    stored.updateAssignedResources(first.getResourceMappings().getAssignedResources("sharedresource"));
    first.getResourceMappings().addAssignedResources("sharedresource",
        ResourceMappings.AssignedResources.fromBytes(stored.toBytes()));
    SharedResourceHandlerImpl restarted =
        new SharedGpuResourceHandlerImpl(harness.nodeManager.getNMContext(), null, null);
    restarted.bootstrap(harness.nodeManager.getConfig());
    restarted.reacquireContainer(first.getContainerId());
    SharedGpuResourceAllocator recovered = (SharedGpuResourceAllocator) restarted.getGpuAllocator();
    assertEquals(0, recovered.getLogicalIdVsGpuNode().get("FAKE_0").getPhysicalId());

    harness.kill(firstApp, secondApp);
    // After the kill, reads the allocator through a handler newly created from the NM's
    // yarn.io/gpu plug-in and expects its logical-id map to be empty; the map's text becomes the
    // failure message.
    SharedGpuResourceAllocator allocator = (SharedGpuResourceAllocator)
        ((SharedResourceHandlerImpl) harness.nodeManager.getNMContext().getResourcePluginManager()
            .getNameToPlugins().get("yarn.io/gpu").createResourceHandler(null, null, null))
            .getGpuAllocator();
    assertTrue(allocator.getLogicalIdVsGpuNode().toString(), allocator.getLogicalIdVsGpuNode().isEmpty());
  }
}
