/*
 * Checks rules of the shared-GPU code without an NM. It reads device data through JNA from a
 * native library, allocates GPU shares by placement hints against a recovered allocation, and
 * validates the configured base unit. Each test writes the device lines it needs before the code
 * under test reads them.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.jna.Native;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu.AscendNpuDiscoverer;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu.DsmlLibrary;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedGpuResourcePlugin;
import org.junit.Test;

/** Rules of the shared-GPU part over the library stand-ins in stubs/native. */
public class TestSharedGpuRules {

  private static ContainerId container(int id) {
    return ContainerId.newContainerId(
        ApplicationAttemptId.newInstance(ApplicationId.newInstance(1, 1), 1), id);
  }

  /**
   * Initializes a plug-in over a mocked Context whose only answer is this configuration carrying
   * the base unit under test.
   */
  private static void initializePlugin(int baseUnit) throws YarnException {
    YarnConfiguration conf = new YarnConfiguration();
    conf.setInt("yarn.resourcemanager.scheduler.resources.gpus.base-unit", baseUnit);
    Context context = mock(Context.class);
    when(context.getConf()).thenReturn(conf);
    new SharedGpuResourcePlugin().initialize(context);
  }

  @Test
  public void npuBusIdAndMemoryComeFromDsmi() throws Exception {
    Files.write(Paths.get(System.getenv("NPU_STANDIN_FILE")),
        "npu 0 8192 25 3b 0 1 0\n".getBytes(StandardCharsets.UTF_8));
    // Loads the native library drvdsmi_host through JNA as DsmlLibrary; it reads the single device
    // line just written to NPU_STANDIN_FILE.
    AscendNpuDiscoverer npu = new AscendNpuDiscoverer(Native.load("drvdsmi_host", DsmlLibrary.class));
    assertArrayEquals(new int[] {0}, npu.getDeviceIndexList());
    // Expected: bus id "0000:3b:00.1", total 8192 MiB and used 2048 MiB, both compared in bytes
    // (MiB << 20).
    assertEquals("0000:3b:00.1", npu.getPciBusID(0));
    GpuMemoryStat stat = npu.getGpuMemoryStat(0);
    assertEquals(8192L << 20, stat.getTotalMem());
    assertEquals(2048L << 20, stat.getUsedMem());
  }

  @Test
  public void shareModeRecoversAndAllocatesByHint() throws Exception {
    Files.write(Paths.get(System.getenv("GPU_STANDIN_FILE")), String.join("\n",
        "gpu 0 FAKE-GPU GPU-0000 0000:3B:00.0 17179869184 0",
        "gpu 1 FAKE-GPU GPU-0001 0000:86:00.0 17179869184 0").getBytes(StandardCharsets.UTF_8));
    // A base unit of 100 is accepted, and the hints below express shares as n/100.
    initializePlugin(100);
    SharedGpuResourceAllocator allocator = new SharedGpuResourceAllocator();
    allocator.init(new YarnConfiguration());
    // Container 1 is recovered holding 60 of 100 on logical id L1, bound to physical GPU 1.
    allocator.recoverAllocation(container(1),
        Collections.singletonMap("SUPERIOR_GPU_ALLOCATION_INFO", "yarn.io/gpu:L1@60/100;L1:1"));
    Resource resource = Resource.newInstance(1024, 1);
    Map<String, String> tooMuch =
        Collections.singletonMap("SUPERIOR_PLACEMENT_HINTS", "yarn.io/gpu:L1@50/100");
    // 60 + 50 = 110 exceeds 100, so the allocation is refused with null.
    assertNull(allocator.allocate(container(2), resource, tooMuch));
    Map<String, String> fits =
        Collections.singletonMap("SUPERIOR_PLACEMENT_HINTS", "yarn.io/gpu:L1@40/100");
    // 60 + 40 = 100 fits exactly, and L1 stays on physical GPU 1.
    assertEquals(Integer.valueOf(1), allocator.allocate(container(2), resource, fits).getPhysicalId("L1"));
    // A hint without the yarn.io/ prefix is expected to get null.
    assertNull(allocator.allocate(container(3), resource,
        Collections.singletonMap("SUPERIOR_PLACEMENT_HINTS", "gpu:L1")));
    // Two new ids, one free GPU: the request fails and leaves that GPU free.
    assertNull(allocator.allocate(container(4), resource, Collections.singletonMap(
        "SUPERIOR_PLACEMENT_HINTS", "yarn.io/gpu:L2@50/100,yarn.io/gpu:L3@50/100")));
    // GPU 1 is full after containers 1 and 2, so a new id asking for all of a GPU gets GPU 0,
    // which shows the failed two-id request left it free.
    assertEquals(Integer.valueOf(0), allocator.allocate(container(5), resource,
        Collections.singletonMap("SUPERIOR_PLACEMENT_HINTS", "yarn.io/gpu:L4@100/100")).getPhysicalId("L4"));
  }

  @Test(expected = YarnException.class)
  public void baseUnitOtherThanOneOrHundredIsRejected() throws Exception {
    // 10 is neither 1 nor 100, so initialize is expected to throw YarnException.
    initializePlugin(10);
  }
}
