/*
 * Drives NumaWithSharedGpuResourceAllocator directly, without an NM, over GPUs read from the file
 * GPU_STANDIN_FILE names, of which only GPUs 2 and 3 are allowed. Each test builds its own
 * allocator from a topology and requests one GPU plus memory and vcores. The tests check which GPU
 * and which NUMA shares are chosen, in what order, and what happens after release and after
 * recovery. The last test checks that init fails when an allowed GPU is mapped to no node.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuAPI;
import org.apache.hadoop.yarn.util.resource.ResourceUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NUMA placement over four stand-in GPUs of which 2 and 3 are allowed; the declared topology puts
 * GPUs 0 and 2 on node 0 and 1 and 3 on node 1, each node with 4096 MB and 4 vcores.
 */
public class TestNumaWithSharedGpuResourceAllocator {

  @BeforeClass
  public static void gpus() throws Exception {
    Files.write(Paths.get(System.getenv("GPU_STANDIN_FILE")), String.join("\n",
        "gpu 0 FAKE-GPU GPU-0000 0000:3B:00.0 17179869184 0",
        "gpu 1 FAKE-GPU GPU-0001 0000:5E:00.0 17179869184 0",
        "gpu 2 FAKE-GPU GPU-0002 0000:86:00.0 17179869184 0",
        "gpu 3 FAKE-GPU GPU-0003 0000:AF:00.0 17179869184 0").getBytes(StandardCharsets.UTF_8));
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RESOURCE_TYPES, "yarn.io/gpu");
    // Registers yarn.io/gpu in the JVM-wide resource types so that setResourceValue on it works.
    ResourceUtils.resetResourceTypes(conf);
    // Only GPUs 2 and 3 can be handed out.
    conf.set("yarn.nodemanager.resource-plugins.gpu.allowed-gpu-devices", "2:2,3:3");
    // SharedGpuAPI is a singleton, initialized once here for every test in the class.
    SharedGpuAPI.getInstance().initialize(conf);
  }

  /**
   * Two nodes of 4096 MB and 4 vcores each; the caller gives the GPU lists, so a test can leave a
   * GPU unmapped.
   */
  private static YarnConfiguration topology(String gpusOnNode0, String gpusOnNode1) {
    YarnConfiguration conf = new YarnConfiguration();
    conf.set("yarn.nodemanager.numa-awareness.node-ids", "0,1");
    for (String node : new String[] {"0", "1"}) {
      conf.set("yarn.nodemanager.numa-awareness." + node + ".memory", "4096");
      conf.set("yarn.nodemanager.numa-awareness." + node + ".cpus", "4");
    }
    conf.set("yarn.nodemanager.numa-awareness.0.gpus", gpusOnNode0);
    conf.set("yarn.nodemanager.numa-awareness.1.gpus", gpusOnNode1);
    return conf;
  }

  private static NumaWithSharedGpuResourceAllocator allocator(YarnConfiguration conf)
      throws YarnException {
    NumaWithSharedGpuResourceAllocator allocator = new NumaWithSharedGpuResourceAllocator();
    allocator.init(conf);
    return allocator;
  }

  /**
   * All ids share one application attempt; containers differ only by the number.
   */
  private static ContainerId container(int id) {
    return ContainerId.newContainerId(
        ApplicationAttemptId.newInstance(ApplicationId.newInstance(1, 1), 1), id);
  }

  /** The environment of the container's allocation, which must succeed. */
  private static Map<String, String> allocate(SharedResourceAllocator<?> allocator,
      int id, long memory, int vcores) {
    Resource resource = Resource.newInstance(memory, vcores);
    resource.setResourceValue("yarn.io/gpu", 1);
    Map<String, String> env = new HashMap<>();
    // Fails the test if the allocator refuses; the returned map holds what the allocator wrote
    // into the environment.
    assertTrue(allocator.allocateResources(container(id), resource, null, env));
    return env;
  }

  @Test
  public void containerFittingOneNodeGetsItAndItsGpuThenTheCursorMoves() throws Exception {
    NumaWithSharedGpuResourceAllocator allocator = allocator(topology("0,2", "1,3"));
    Map<String, String> first = allocate(allocator, 1, 1024, 1);
    // GPU 2 is the first allowed GPU and sits on node 0, so the 1024 MB and 1 vcore come from node
    // 0.
    assertEquals("2", first.get("YARN_GPU_DEVICES"));
    assertEquals("0=1024:1", first.get("NUMA_ALLOCATION_INFO"));
    assertEquals("0", first.get("NUMA_MEMORY_BIND"));
    assertEquals("0", first.get("NUMA_CPU_BIND"));
    assertEquals("/usr/bin/numactl", first.get("NUMA_CMD_PATH"));
    Map<String, String> second = allocate(allocator, 2, 1024, 1);
    // GPU 2 is held, so the second request gets GPU 3 and node 1, even though node 0 still has
    // 3072 MB and 3 vcores free.
    assertEquals("3", second.get("YARN_GPU_DEVICES"));
    assertEquals("1=1024:1", second.get("NUMA_ALLOCATION_INFO"));
  }

  @Test
  public void containerFittingNoNodeTakesItsGpusNodeFirstThenSpillsAndReleasesAll()
      throws Exception {
    NumaWithSharedGpuResourceAllocator allocator = allocator(topology("0,2", "1,3"));
    // 6144 MB is more than one node's 4096. Node 0, the GPU's node, gives 4096 MB and both vcores,
    // and node 1 gives the remaining 2048 MB and no vcores. Memory is therefore bound to both
    // nodes and CPUs to node 0 only.
    Map<String, String> env = allocate(allocator, 1, 6144, 2);
    assertEquals("2", env.get("YARN_GPU_DEVICES"));
    assertEquals("0=4096:2,1=2048:0", env.get("NUMA_ALLOCATION_INFO"));
    assertEquals("0,1", env.get("NUMA_MEMORY_BIND"));
    assertEquals("0", env.get("NUMA_CPU_BIND"));
    // After release both nodes are whole again, so each later 4096 MB, 4-vcore request takes one
    // full node.
    allocator.releaseAllocation(container(1));
    assertEquals("0=4096:4", allocate(allocator, 2, 4096, 4).get("NUMA_ALLOCATION_INFO"));
    assertEquals("1=4096:4", allocate(allocator, 3, 4096, 4).get("NUMA_ALLOCATION_INFO"));
  }

  @Test
  public void recoveredAllocationHoldsTheSameShares() throws Exception {
    Map<String, String> env = allocate(allocator(topology("0,2", "1,3")), 1, 1024, 1);
    NumaWithSharedGpuResourceAllocator restarted = allocator(topology("0,2", "1,3"));
    // The new allocator rebuilds container 1's share (GPU 2 and 1024 MB, 1 vcore on node 0) from
    // the environment the first allocation produced.
    restarted.recoverAllocation(container(1), env);
    // Node 0 now has only 3072 MB and 3 vcores, too little for 4096:4, so the request lands on
    // node 1 with GPU 3.
    Map<String, String> next = allocate(restarted, 2, 4096, 4);
    assertEquals("3", next.get("YARN_GPU_DEVICES"));
    assertEquals("1=4096:4", next.get("NUMA_ALLOCATION_INFO"));
  }

  @Test
  public void withoutNodesOnlyGpusAreAllocated() throws Exception {
    // An empty configuration declares no node ids; the allocator then hands out GPU 2 and sets no
    // NUMA_ variable.
    Map<String, String> env = allocate(allocator(new YarnConfiguration()), 1, 1024, 1);
    assertEquals("2", env.get("YARN_GPU_DEVICES"));
    assertFalse(env.toString(), env.keySet().stream().anyMatch(key -> key.startsWith("NUMA_")));
  }

  @Test(expected = YarnException.class)
  public void moreVisibleGpusThanMappedOnesFailInit() throws Exception {
    // GPU 3 is allowed but appears in neither node's list, so init is expected to throw
    // YarnException.
    allocator(topology("2", ""));
  }
}
