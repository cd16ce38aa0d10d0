/*
 * Starts a ResourceManager in a MiniYARNCluster that has no NodeManager of its own, then a
 * separate SharedResourceNodeManager and a YarnClient, both configured from the running RM's
 * configuration. Tests submit applications whose AM container is their only container. They find
 * that container by polling the NM's context, then kill the applications and wait for the NM to
 * empty. Construct the harness, use it, then call stop once. Every wait polls every 100 ms and
 * gives up after a fixed number of tries.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerState;
import org.apache.hadoop.yarn.util.resource.DominantResourceCalculator;

/**
 * A MiniYARNCluster RM with yarn.io/gpu and a SharedResourceNodeManager under the
 * LinuxContainerExecutor with the stand-ins of stubs/ (GPUs as GPU_STANDIN_FILE lists them).
 */
public class GpuNodeHarness {
  public final MiniYARNCluster cluster;
  public final SharedResourceNodeManager nodeManager;
  public final YarnClient client;
  public final String logDir;

  /** Starts both with the given GPU stand-in lines and NM settings (key, value, ...). */
  public GpuNodeHarness(String gpus, String... nmSettings) throws Exception {
    // Files.write truncates the file, so each harness replaces the GPU lines an earlier one wrote;
    // this happens before either daemon starts.
    Files.write(Paths.get(System.getenv("GPU_STANDIN_FILE")), gpus.getBytes(StandardCharsets.UTF_8));
    // Lets the RM and the NM in one JVM register metrics sources under the same names without a
    // clash.
    DefaultMetricsSystem.setMiniClusterMode(true);
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RESOURCE_TYPES, "yarn.io/gpu");
    // The dominant calculator counts yarn.io/gpu when scheduling; the default one looks at memory
    // only.
    conf.set("yarn.scheduler.capacity.resource-calculator", DominantResourceCalculator.class.getName());
    conf.setInt("yarn.resourcemanager.scheduler.resources.gpus.base-unit", 1);
    // Every application here is only an AM, so AMs may take the whole cluster.
    conf.setFloat("yarn.scheduler.capacity.maximum-am-resource-percent", 1);
    // Zero NodeManagers, one local dir and one log dir: the only NM is the one started below.
    cluster = new MiniYARNCluster("gpu", 0, 1, 1);
    cluster.init(conf);
    cluster.start();

    // Copied from the running RM so the NM and the client see the RM's actual addresses.
    YarnConfiguration nmConf = new YarnConfiguration(cluster.getResourceManager().getConfig());
    File dir = Files.createTempDirectory("nm").toFile();
    logDir = new File(dir, "log").getPath();
    nmConf.set(YarnConfiguration.NM_LOCAL_DIRS, new File(dir, "local").getPath());
    nmConf.set(YarnConfiguration.NM_LOG_DIRS, logDir);
    // Port 0 picks a free port, so harnesses started one after another don't collide.
    nmConf.set(YarnConfiguration.NM_ADDRESS, "127.0.0.1:0");
    nmConf.set(YarnConfiguration.NM_LOCALIZER_ADDRESS, "127.0.0.1:0");
    nmConf.set(YarnConfiguration.NM_WEBAPP_ADDRESS, "127.0.0.1:0");
    nmConf.set(YarnConfiguration.NM_CONTAINER_EXECUTOR, EnhancedLinuxContainerExecutor.class.getName());
    nmConf.set(YarnConfiguration.NM_LINUX_CONTAINER_EXECUTOR_PATH,
        new File("stubs/container-executor").getAbsolutePath());
    // Settings come as key/value pairs applied after the defaults above, so a pair can override
    // the executor or any other key set here; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < nmSettings.length; i += 2) {
      nmConf.set(nmSettings[i], nmSettings[i + 1]);
    }
    nodeManager = new SharedResourceNodeManager();
    nodeManager.init(nmConf);
    nodeManager.start();

    client = YarnClient.createYarnClient();
    client.init(nmConf);
    client.start();
    // Waits up to 10 s (100 × 100 ms) for the NM to register; if it doesn't, construction still
    // returns.
    for (int i = 0; i < 100 && client.getNodeReports().isEmpty(); i++) {
      Thread.sleep(100);
    }
  }

  /**
   * Stops in the reverse order of start.
   */
  public void stop() {
    client.stop();
    nodeManager.stop();
    cluster.stop();
  }

  /** Submits an application whose AM container asks the given resource and sleeps a minute. */
  public ApplicationId submit(Resource resource) throws Exception {
    // Passes a null environment; the container sleeps so it stays running while the test inspects
    // it.
    return submit(resource, null, "sleep 60");
  }

  public ApplicationId submit(Resource resource, Map<String, String> env, String command)
      throws Exception {
    ApplicationSubmissionContext context = client.createApplication().getApplicationSubmissionContext();
    context.setResource(resource);
    // One attempt, so a killed or failed AM is not retried in a new container.
    context.setMaxAppAttempts(1);
    context.setAMContainerSpec(ContainerLaunchContext.newInstance(null, env,
        Collections.singletonList(command), null, null, null));
    return client.submitApplication(context);
  }

  public static Resource withGpus(long memory, int vcores, int gpus) {
    Resource resource = Resource.newInstance(memory, vcores);
    resource.setResourceValue("yarn.io/gpu", gpus);
    return resource;
  }

  /** The application's container once the NM runs it. */
  public Container runningContainer(ApplicationId appId) throws InterruptedException {
    // Polls every 100 ms for up to 30 s and matches on the application id of the container's
    // attempt, since each application here has just its AM container.
    for (int i = 0; i < 300; i++) {
      for (Container container : nodeManager.getNMContext().getContainers().values()) {
        if (container.getContainerId().getApplicationAttemptId().getApplicationId().equals(appId)
            && container.getContainerState() == ContainerState.RUNNING) {
          return container;
        }
      }
      Thread.sleep(100);
    }
    // Fails the calling test instead of returning null.
    throw new AssertionError("no running container of " + appId);
  }

  /**
   * The application's running container once its shared resources are allocated: the NM reports
   * a container running before the executor's handlers allocate them.
   */
  public Container allocatedContainer(ApplicationId appId) throws InterruptedException {
    Container container = runningContainer(appId);
    // Waits up to 30 s more for a non-empty "sharedresource" mapping, but returns the container
    // even if it stays empty, so the caller's own assertions report that.
    for (int i = 0; i < 300
        && container.getResourceMappings().getAssignedResources("sharedresource").isEmpty(); i++) {
      Thread.sleep(100);
    }
    return container;
  }

  /** Kills the applications and waits until the NM holds none of their containers. */
  public void kill(ApplicationId... appIds) throws Exception {
    for (ApplicationId appId : appIds) {
      client.killApplication(appId);
    }
    // Polls the NM's whole container map, so it waits for every container to go, not only those of
    // the given applications; after 30 s it returns without failing.
    Map<?, ?> containers = nodeManager.getNMContext().getContainers();
    for (int i = 0; i < 300 && !containers.isEmpty(); i++) {
      Thread.sleep(100);
    }
  }
}
