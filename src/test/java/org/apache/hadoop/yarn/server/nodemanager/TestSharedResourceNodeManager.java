package org.apache.hadoop.yarn.server.nodemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerState;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ResourceMappings;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceHandlerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceAllocator;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceHandlerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedGpuResourcePlugin;
import org.apache.hadoop.yarn.util.resource.DominantResourceCalculator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A SharedResourceNodeManager with the shared-GPU plug-in, two stand-in GPUs (stubs/native) and
 * the container-executor stand-in, against a MiniYARNCluster's RM.
 */
public class TestSharedResourceNodeManager {
  private static MiniYARNCluster cluster;
  private static SharedResourceNodeManager nodeManager;
  private static YarnClient client;
  private static String logDir;

  @BeforeClass
  public static void start() throws Exception {
    Files.write(Paths.get(System.getenv("GPU_STANDIN_FILE")), String.join("\n",
        "gpu 0 FAKE-GPU GPU-0000 00000000:3B:00.0 17179869184 0",
        "gpu 1 FAKE-GPU GPU-0001 00000000:86:00.0 17179869184 0").getBytes(StandardCharsets.UTF_8));
    DefaultMetricsSystem.setMiniClusterMode(true);
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RESOURCE_TYPES, "yarn.io/gpu");
    conf.set("yarn.scheduler.capacity.resource-calculator", DominantResourceCalculator.class.getName());
    conf.setInt("yarn.resourcemanager.scheduler.resources.gpus.base-unit", 1);
    conf.setFloat("yarn.scheduler.capacity.maximum-am-resource-percent", 1);
    cluster = new MiniYARNCluster("gpu", 0, 1, 1);
    cluster.init(conf);
    cluster.start();

    YarnConfiguration nmConf = new YarnConfiguration(cluster.getResourceManager().getConfig());
    File dir = Files.createTempDirectory("nm").toFile();
    nmConf.set(YarnConfiguration.NM_LOCAL_DIRS, new File(dir, "local").getPath());
    logDir = new File(dir, "log").getPath();
    nmConf.set(YarnConfiguration.NM_LOG_DIRS, logDir);
    nmConf.set(YarnConfiguration.NM_ADDRESS, "127.0.0.1:0");
    nmConf.set(YarnConfiguration.NM_LOCALIZER_ADDRESS, "127.0.0.1:0");
    nmConf.set(YarnConfiguration.NM_WEBAPP_ADDRESS, "127.0.0.1:0");
    nmConf.set(SharedResourceNodeManager.SHARED_RESOURCE_PLUGIN_CLASS,
        SharedGpuResourcePlugin.class.getName());
    nmConf.set(YarnConfiguration.NM_CONTAINER_EXECUTOR, EnhancedLinuxContainerExecutor.class.getName());
    nmConf.set(YarnConfiguration.NM_LINUX_CONTAINER_EXECUTOR_PATH,
        new File("stubs/container-executor").getAbsolutePath());
    nmConf.setBoolean(YarnConfiguration.NM_NONSECURE_MODE_LIMIT_USERS, false);
    nmConf.set("yarn.nodemanager.linux-container-executor.user", "acct");
    nodeManager = new SharedResourceNodeManager();
    nodeManager.init(nmConf);
    nodeManager.start();

    client = YarnClient.createYarnClient();
    client.init(nmConf);
    client.start();
    for (int i = 0; i < 100 && client.getNodeReports().isEmpty(); i++) {
      Thread.sleep(100);
    }
  }

  @AfterClass
  public static void stop() {
    client.stop();
    nodeManager.stop();
    cluster.stop();
  }

  @Test
  public void nodeReportsItsGpus() throws Exception {
    List<NodeReport> nodes = client.getNodeReports();
    assertEquals(1, nodes.size());
    assertEquals(2, nodes.get(0).getCapability().getResourceValue("yarn.io/gpu"));
  }

  private static ApplicationId submitWithOneGpu() throws Exception {
    ApplicationSubmissionContext context = client.createApplication().getApplicationSubmissionContext();
    Resource resource = Resource.newInstance(256, 1);
    resource.setResourceValue("yarn.io/gpu", 1);
    context.setResource(resource);
    context.setMaxAppAttempts(1);
    context.setAMContainerSpec(ContainerLaunchContext.newInstance(null, null,
        Collections.singletonList("sleep 60"), null, null, null));
    return client.submitApplication(context);
  }

  private static Container runningContainer(ApplicationId appId) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      for (Container container : nodeManager.getNMContext().getContainers().values()) {
        if (container.getContainerId().getApplicationAttemptId().getApplicationId().equals(appId)
            && container.getContainerState() == ContainerState.RUNNING) {
          return container;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no running container of " + appId);
  }

  @Test
  public void containersGetOneGpuEachUntilTheyEnd() throws Exception {
    Container first = runningContainer(submitWithOneGpu());
    Map<String, String> env = first.getLaunchContext().getEnvironment();
    assertEquals("0", env.get("YARN_GPU_DEVICES"));
    assertEquals("nvgpu", env.get("YARN_GPU_VENDOR"));
    assertEquals("0:1.0", env.get("GPU_ALLOCATION_RATIO"));
    assertEquals("yarn.io/gpu:FAKE_0@100/100;FAKE_0:0", env.get("SUPERIOR_GPU_ALLOCATION_INFO"));
    assertEquals(1, first.getResourceMappings().getAssignedResources("sharedresource").size());
    Container second = runningContainer(submitWithOneGpu());
    assertEquals("1", second.getLaunchContext().getEnvironment().get("YARN_GPU_DEVICES"));
    String executorLog = new String(Files.readAllBytes(Paths.get(logDir,
        first.getContainerId().getApplicationAttemptId().getApplicationId().toString(),
        first.getContainerId().toString(), "container-executor.log")), StandardCharsets.UTF_8);
    assertEquals("run-as=acct user=" + first.getUser() + "\n", executorLog);

    // A handler of a restarted NM rebuilds the binding from the stored mapping.
    ResourceMappings.AssignedResources stored = new ResourceMappings.AssignedResources();
    stored.updateAssignedResources(first.getResourceMappings().getAssignedResources("sharedresource"));
    first.getResourceMappings().addAssignedResources("sharedresource",
        ResourceMappings.AssignedResources.fromBytes(stored.toBytes()));
    SharedResourceHandlerImpl restarted =
        new SharedGpuResourceHandlerImpl(nodeManager.getNMContext(), null, null);
    restarted.bootstrap(nodeManager.getConfig());
    restarted.reacquireContainer(first.getContainerId());
    SharedGpuResourceAllocator recovered = (SharedGpuResourceAllocator) restarted.getGpuAllocator();
    assertEquals(0, recovered.getLogicalIdVsGpuNode().get("FAKE_0").getPhysicalId());

    client.killApplication(first.getContainerId().getApplicationAttemptId().getApplicationId());
    client.killApplication(second.getContainerId().getApplicationAttemptId().getApplicationId());
    SharedGpuResourceAllocator allocator = (SharedGpuResourceAllocator)
        ((SharedResourceHandlerImpl) nodeManager.getNMContext().getResourcePluginManager()
            .getNameToPlugins().get("yarn.io/gpu").createResourceHandler(null, null, null))
            .getGpuAllocator();
    for (int i = 0; i < 300 && !allocator.getLogicalIdVsGpuNode().isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertTrue(allocator.getLogicalIdVsGpuNode().toString(), allocator.getLogicalIdVsGpuNode().isEmpty());
  }
}
