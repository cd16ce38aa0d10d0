/*
 * Runs one SharedResourceNodeManager with the NUMA-aware plug-in. It checks that a one-GPU
 * container is bound to the NUMA node of its GPU, and that once that container is killed, a
 * container asking for all of both nodes still gets them.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.NumaSharedGpuResourcePlugin;
import org.junit.Test;

/**
 * A SharedResourceNodeManager with the NUMA-aware plug-in: NUMA nodes 0 and 1 of 2048 MB and 2
 * vcores, with stand-in GPU 0 on node 0 and GPU 1 on node 1.
 */
public class TestNumaSharedGpuNodeManager {

  @Test
  public void containerIsPlacedOnItsGpusNodeAndReleased() throws Exception {
    // GPU n is declared on NUMA node n, so the node the container is bound to must carry the same
    // id as its GPU.
    GpuNodeHarness harness = new GpuNodeHarness(String.join("\n",
        "gpu 0 FAKE-GPU GPU-0000 0000:3B:00.0 17179869184 0",
        "gpu 1 FAKE-GPU GPU-0001 0000:86:00.0 17179869184 0"),
        SharedResourceNodeManager.SHARED_RESOURCE_PLUGIN_CLASS,
        NumaSharedGpuResourcePlugin.class.getName(),
        "yarn.nodemanager.numa-awareness.node-ids", "0,1",
        "yarn.nodemanager.numa-awareness.0.memory", "2048",
        "yarn.nodemanager.numa-awareness.0.cpus", "2",
        "yarn.nodemanager.numa-awareness.0.gpus", "0",
        "yarn.nodemanager.numa-awareness.1.memory", "2048",
        "yarn.nodemanager.numa-awareness.1.cpus", "2",
        "yarn.nodemanager.numa-awareness.1.gpus", "1");
    try {
      ApplicationId app = harness.submit(GpuNodeHarness.withGpus(1024, 1, 1));
      Map<String, String> env = harness.allocatedContainer(app).getLaunchContext().getEnvironment();
      String gpu = env.get("YARN_GPU_DEVICES");
      assertEquals(gpu, env.get("NUMA_MEMORY_BIND"));
      assertEquals(gpu, env.get("NUMA_CPU_BIND"));
      // 1024 MB and 1 vcore fit in one node of 2048 MB and 2 vcores, so that node alone holds the
      // share.
      assertEquals(gpu + "=1024:1", env.get("NUMA_ALLOCATION_INFO"));
      assertEquals("/usr/bin/numactl", env.get("NUMA_CMD_PATH"));
      // kill waits for the NM to empty, so the first share should be free before the next request.
      harness.kill(app);

      // Whole again: a container taking both nodes entirely still gets them.
      ApplicationId whole = harness.submit(GpuNodeHarness.withGpus(4096, 4, 1));
      env = harness.allocatedContainer(whole).getLaunchContext().getEnvironment();
      // 4096 MB and 4 vcores are exactly both nodes, so this passes only if the first container's
      // share was released.
      assertEquals("0=2048:2,1=2048:2", env.get("NUMA_ALLOCATION_INFO"));
      harness.kill(whole);
    } finally {
      harness.stop();
    }
  }
}
