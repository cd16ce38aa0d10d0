/*
 * Starts a harness per test with the monitor from SharedResourceContainerMonitorFactory,
 * DefaultContainerExecutor and a 300 ms monitor interval. It runs containers that each declare a
 * quarter of GPU 0 through their environment, then rewrites the GPU_STANDIN_FILE lines to report
 * GPU memory per process id. Each container writes its pid to a file; the test reports usage for
 * that pid and later finds the container by the file's name in its command. The tests check which
 * containers end up killed and with what exit status.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerExitStatus;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.nodemanager.DefaultContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.GpuNodeHarness;
import org.apache.hadoop.yarn.server.nodemanager.SharedResourceNodeManager;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerState;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.factory.SharedResourceContainerMonitorFactory;
import org.junit.Test;

/**
 * SharedResourceContainersMonitorImpl in a SharedResourceNodeManager: containers that share GPU
 * 0 (4 GiB) by a quarter each, and use the GPU memory that the NVML stand-in reports for them.
 */
public class TestSharedResourceContainersMonitor {
  private static final String GPU = "gpu 0 FAKE-GPU GPU-0000 0000:3B:00.0 4294967296 0";

  private static GpuNodeHarness start(String... settings) throws Exception {
    // This executor pair is applied after the harness's LinuxContainerExecutor setting and
    // replaces it; the caller's settings come last and can override these too.
    List<String> all = new ArrayList<>(Arrays.asList(
        SharedResourceNodeManager.CONTAINER_MONITOR_FACTORY_CLASS,
        SharedResourceContainerMonitorFactory.class.getName(),
        YarnConfiguration.NM_CONTAINER_EXECUTOR, DefaultContainerExecutor.class.getName(),
        YarnConfiguration.NM_CONTAINER_MON_INTERVAL_MS, "300"));
    all.addAll(Arrays.asList(settings));
    return new GpuNodeHarness(GPU, all.toArray(new String[0]));
  }

  /** Runs a container sharing a quarter of GPU 0 and returns its process id. */
  private static String runOnQuarterGpu(GpuNodeHarness harness, File dir, String name)
      throws Exception {
    return runOnQuarterGpu(harness, dir, name, "sleep 60");
  }

  private static String runOnQuarterGpu(GpuNodeHarness harness, File dir, String name,
      String program) throws Exception {
    Map<String, String> env = new HashMap<>();
    env.put("DTF_RESOURCE_TYPE", "gpu");
    // The quarter share is declared only through the environment; the resource request itself asks
    // for 0 GPUs.
    env.put("GPU_ALLOCATION_RATIO", "0:0.25");
    File pid = new File(dir, name);
    ApplicationId app = harness.submit(GpuNodeHarness.withGpus(256, 1, 0), env,
        "echo $$ > " + pid + "; exec " + program);
    harness.runningContainer(app);
    // Waits up to 10 s for the pid file to become non-empty.
    for (int i = 0; i < 100 && pid.length() == 0; i++) {
      Thread.sleep(100);
    }
    return new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim();
  }

  private static void reportGpuUse(String... pidsAndMiB) throws Exception {
    StringBuilder lines = new StringBuilder(GPU);
    for (int i = 0; i < pidsAndMiB.length; i += 2) {
      // Each pid/MiB pair adds a proc line for that pid, with the MiB turned into bytes; for
      // example, 3072 becomes 3221225472.
      lines.append("\nproc 0 ").append(pidsAndMiB[i]).append(' ')
          .append(Long.parseLong(pidsAndMiB[i + 1]) << 20);
    }
    Files.write(Paths.get(System.getenv("GPU_STANDIN_FILE")),
        lines.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Container container(GpuNodeHarness harness, String pidFile) {
    for (Container container : harness.nodeManager.getNMContext().getContainers().values()) {
      // Matches the pid file's name as a substring of the first command, so the names used in one
      // harness must not contain each other.
      if (container.getLaunchContext().getCommands().get(0).contains(pidFile)) {
        return container;
      }
    }
    throw new AssertionError("no container writing " + pidFile);
  }

  private static int exitStatusOf(GpuNodeHarness harness, String pidFile) throws Exception {
    // Waits up to 20 s for DONE, then reads the exit status whatever the state.
    for (int i = 0; i < 200 && container(harness, pidFile).getContainerState() != ContainerState.DONE; i++) {
      Thread.sleep(100);
    }
    return container(harness, pidFile).cloneAndGetContainerStatus().getExitStatus();
  }

  @Test
  public void containerOverItsGpuShareIsKilled() throws Exception {
    GpuNodeHarness harness = start("yarn.nodemanager.gpus-mem-check-enabled", "true");
    try {
      File dir = Files.createTempDirectory("pids").toFile();
      // 3072 MiB is far above a quarter of the GPU's 4 GiB (1024 MiB), and the GPU memory check is
      // enabled.
      reportGpuUse(runOnQuarterGpu(harness, dir, "greedy"), "3072");
      assertEquals(-201, exitStatusOf(harness, "greedy"));
    } finally {
      harness.stop();
    }
  }

  @Test
  public void containerOverItsMemoryIsKilled() throws Exception {
    // With the virtual-memory check off, only the physical-memory check can stop a 1536 MiB
    // process in a 256 MB container.
    GpuNodeHarness harness = start(YarnConfiguration.NM_VMEM_CHECK_ENABLED, "false");
    try {
      runOnQuarterGpu(harness, Files.createTempDirectory("pids").toFile(), "hog",
          "python3 -c 'import time; b = bytearray(1536 << 20); time.sleep(60)'");
      assertEquals(ContainerExitStatus.KILLED_EXCEEDED_PMEM, exitStatusOf(harness, "hog"));
    } finally {
      harness.stop();
    }
  }

  @Test
  public void overThresholdOnlyTheContainerCoveringTheExcessIsKilled() throws Exception {
    GpuNodeHarness harness = start("yarn.nodemanager.gpus-mem-check-enabled", "true",
        "yarn.nodemanager.dynamic.memory.usage.threshold", "0.6");
    try {
      File dir = Files.createTempDirectory("pids").toFile();
      String modest = runOnQuarterGpu(harness, dir, "modest");
      String greedy = runOnQuarterGpu(harness, dir, "greedy");
      // Together they use 3840 MiB of 4096, above 0.6 × 4096 = 2457.6 MiB. Killing greedy leaves
      // 1280 MiB, under the threshold; killing modest would leave 2560 MiB, still above it.
      reportGpuUse(modest, "1280", greedy, "2560");
      assertEquals(-201, exitStatusOf(harness, "greedy"));
      // 1.5 s spans five 300 ms monitor intervals, enough time for a further kill of modest to
      // show if one happened.
      Thread.sleep(1500);
      assertEquals(ContainerState.RUNNING, container(harness, "modest").getContainerState());
    } finally {
      harness.stop();
    }
  }
}
