/*
 * Reports NVIDIA GPU facts to the node manager through the SharedGpuDiscoverer contract, calling
 * NVML through a JNA library handle. The constructor runs nvmlInit once and keeps the handle only
 * on success, so a null nvmlHandle marks an unusable library; the helpers that check it then
 * return null, 0 or an empty string instead of calling NVML. Public methods wrap private device*
 * helpers, log any NvmlGpuAPIException and return a fallback rather than throwing. Each helper
 * turns a zero-based index into a native device pointer with deviceGetHandleByIndex, makes one
 * NVML call and turns a non-success status into an exception.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuHealth;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuMemoryStat;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuDiscoverer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NvGpuDiscoverer implements SharedGpuDiscoverer {
  private static final Logger LOG =
          LoggerFactory.getLogger(NvGpuDiscoverer.class);
  private static final int CHAR_BUFFER_SIZE = 128;
  private static final String DEFAULT_VENDOR_NAME = "nvgpu";

  /**
   * Null until nvmlInit returns SUCCESS and set only in the constructor, so a failed init leaves
   * it null for the object's lifetime; deviceGetHandleByIndex and deviceGetComputeRunningProcesses
   * do not check it and rely on their callers having done so.
   */
  private NvmlLibrary nvmlHandle;

  public NvGpuDiscoverer(Library libHandle) {
    try {
      // The cast throws ClassCastException when the handle is not an NvmlLibrary proxy, and the
      // catch below handles that as an Exception.
      NvmlLibrary handle = NvmlLibrary.class.cast(libHandle);
      int ret = handle.nvmlInit();
      if (ret != NvmlGpuAPIException.SUCCESS) {
        LOG.warn("NvGpu discoverer init failed, ret is {}", ret);
      } else {
        nvmlHandle = handle;
      }
    } catch (Exception | UnsatisfiedLinkError exp) {
      LOG.warn("NvGpu discoverer init failed, {}", exp.getMessage());
    }
  }

  @Override
  public String getVendor() {
    return DEFAULT_VENDOR_NAME;
  }

  @Override
  public String getPciBusID(int index) {
    NvmlPciInfo pci = null;
    try {
      pci = deviceGetPciInfo(index);
    } catch (NvmlGpuAPIException exp) {
      LOG.error("Get pci info, Error Message: {}", exp.getMessage());
    }

    // Null comes from a failed lookup or an uninitialized handle; both give an empty string, as
    // does a zero-length buffer.
    if (pci == null || pci.busId.length == 0) {
      return "";
    }

    // Stops at the first zero byte, the C string terminator, dropping trailing padding; if no zero
    // byte is found, len reaches the buffer length, which is 16 for NvmlPciInfo.
    int len = 0;
    for (; len < pci.busId.length && pci.busId[len] != 0; len++);
    return new String(pci.busId).substring(0, len);
  }

  @Override
  public GpuMemoryStat getGpuMemoryStat(int index) {
    GpuMemoryStat stat = null;
    try {
      stat = getGpuMemoryStatByIndex(index);
    } catch (NvmlGpuAPIException exp) {
      LOG.error("Unable to get stat for GPU idx {}, Error Message: {}",
              index, exp.getMessage());
    }
    return stat;
  }

  /**
   * Folds a count error into 0, so the index list comes back empty instead of failing.
   */
  private int getCount() {
    int nGpus = 0;
    try {
      nGpus = deviceGetCount();
    } catch (NvmlGpuAPIException exp) {
      LOG.error("Get device count, Error Message: {}", exp.getMessage());
    }
    return nGpus;
  }

  @Override
  public int[] getDeviceIndexList() {
    int count = getCount();
    if (count == 0) {
      return new int[0];
    }

    int[] indexList = new int[count];
    // Indexes are positional, so a count of 3 yields [0, 1, 2]; these are the values the per-index
    // methods pass on to nvmlDeviceGetHandleByIndex.
    for (int loop = 0; loop < count; loop++) {
      indexList[loop] = loop;
    }
    return indexList;
  }

  /**
   * Returns a fixed constant without calling NVML, so the result depends neither on device state
   * nor on whether init succeeded.
   */
  @Override
  public GpuHealth getHealth(int index) {
    return GpuHealth.HEALTH_BUTT;
  }

  @Override
  public String getModelName(int index) {
    String name = "";
    try {
      name = deviceGetName(index);
    } catch (NvmlGpuAPIException exp) {
      LOG.error("Unable to get name for GPU idx {}, Error Message: {}",
              index, exp.getMessage());
    }
    return name;
  }

  @Override
  public String getUUID(int index) {
    String uuid = "";
    try {
      uuid = deviceGetUUIDByIndex(index);
    } catch (NvmlGpuAPIException exp) {
      LOG.error("Unable to get uuid for GPU idx {}, Error Message: {}",
              index, exp.getMessage());
    }
    return uuid;
  }

  /**
   * Two-call sizing: the first call passes a capacity of 0 (a new IntByReference holds 0) and a
   * single structure, so the library can write back how many processes there are; the second call
   * passes a contiguous array of that many structures.
   */
  private NvmlProcessInfo[] deviceGetComputeRunningProcesses(int index)
          throws NvmlGpuAPIException {
    Pointer device = deviceGetHandleByIndex(index);
    IntByReference count = new IntByReference();
    NvmlProcessInfo.ByReference info = new NvmlProcessInfo.ByReference();
    int ret = nvmlHandle.nvmlDeviceGetComputeRunningProcesses(
            device, count, info);
    // INSUFFICIENT_SIZE is accepted on this first call because the capacity offered was 0; any
    // other non-success code is an error.
    if (ret != NvmlGpuAPIException.SUCCESS
            && ret != NvmlGpuAPIException.INSUFFICIENT_SIZE) {
      throw new NvmlGpuAPIException(ret);
    }

    // With no processes the second call is skipped, and the caller builds an empty usage map.
    if (count.getValue() <= 0) {
      return new NvmlProcessInfo[0];
    }

    // Structure.toArray lays count structures out in one block of native memory starting at info,
    // so passing array[0] gives NVML room for all of them; a count of 2 yields two adjacent
    // entries.
    NvmlProcessInfo.ByReference[] array =
            (NvmlProcessInfo.ByReference[]) info.toArray(
                    count.getValue());
    // count still holds the value the first call wrote and now serves as the array's capacity;
    // here only SUCCESS is accepted.
    ret = nvmlHandle.nvmlDeviceGetComputeRunningProcesses(
            device, count, array[0]);
    if (ret != NvmlGpuAPIException.SUCCESS) {
      throw new NvmlGpuAPIException(ret);
    }

    return array;
  }

  /**
   * Returns null only for an uninitialized handle and throws on any NVML failure, which
   * getGpuMemoryStat logs and turns into null.
   */
  private GpuMemoryStat getGpuMemoryStatByIndex(int index)
          throws NvmlGpuAPIException {
    if (nvmlHandle == null) {
      return null;
    }

    Map<String, Long> usage = new HashMap<>();
    NvmlProcessInfo[] processes = deviceGetComputeRunningProcesses(index);
    // Keys are pid strings; a pid listed twice keeps its last usedGpuMemory value.
    for (NvmlProcessInfo p : processes) {
      usage.put(Integer.toString(p.pid), p.usedGpuMemory);
    }

    // The memory totals come from a separate NVML call made after the process list was read, using
    // a freshly looked-up handle for the same index.
    Pointer device = deviceGetHandleByIndex(index);
    NvmlMemoryt.ByReference memStat = new NvmlMemoryt.ByReference();
    int ret = nvmlHandle.nvmlDeviceGetMemoryInfo(device, memStat);
    if (ret != NvmlGpuAPIException.SUCCESS) {
      throw new NvmlGpuAPIException(ret);
    }
    GpuMemoryStat stat = new GpuMemoryStat();
    stat.setUsage(usage);
    stat.setFreeMem(memStat.free);
    stat.setUsedMem(memStat.used);
    stat.setTotalMem(memStat.total);
    // Set even when the usage map is empty, because this path always queries per-process usage.
    stat.setSupportProcessUsage(true);
    return stat;
  }

  /**
   * Every per-device helper calls this first. A SUCCESS status that still leaves a null pointer is
   * also turned into an exception, so no null device pointer ever reaches the later NVML calls.
   */
  private Pointer deviceGetHandleByIndex(int index) throws NvmlGpuAPIException {
    PointerByReference device = new PointerByReference();
    int ret = nvmlHandle.nvmlDeviceGetHandleByIndex(index, device);
    if (ret != NvmlGpuAPIException.SUCCESS) {
      throw new NvmlGpuAPIException(ret);
    }

    if (device.getValue() == null) {
      throw new NvmlGpuAPIException(
          "Unable to retrieve device pointer for gpu #" + index);
    }
    return device.getValue();
  }

  private NvmlPciInfo deviceGetPciInfo(int index) throws NvmlGpuAPIException {
    if (nvmlHandle == null) {
      return null;
    }

    Pointer device = deviceGetHandleByIndex(index);
    NvmlPciInfo.ByReference pPciInfo = new NvmlPciInfo.ByReference();
    int ret = nvmlHandle.nvmlDeviceGetPciInfo(device, pPciInfo);
    if (ret != NvmlGpuAPIException.SUCCESS) {
      throw new NvmlGpuAPIException(ret);
    }
    return pPciInfo;
  }

  private int deviceGetCount() throws NvmlGpuAPIException {
    if (nvmlHandle == null) {
      return 0;
    }

    IntByReference count = new IntByReference();
    int ret = nvmlHandle.nvmlDeviceGetCount(count);
    // A negative count is rejected even when the status is SUCCESS; the exception then carries
    // code 0.
    if (ret != NvmlGpuAPIException.SUCCESS
            || count.getValue() < 0) {
      throw new NvmlGpuAPIException(ret);
    }
    return count.getValue();
  }

  private String deviceGetName(int index) throws NvmlGpuAPIException {
    if (nvmlHandle == null) {
      return "";
    }

    Pointer device = deviceGetHandleByIndex(index);
    // NVML writes the name into this fixed 128-byte buffer, and Native.toString reads it only up
    // to the first zero byte.
    byte[] name = new byte[CHAR_BUFFER_SIZE];
    int ret = nvmlHandle.nvmlDeviceGetName(device, name, CHAR_BUFFER_SIZE);
    if (ret != NvmlGpuAPIException.SUCCESS) {
      throw new NvmlGpuAPIException(ret);
    }
    return Native.toString(name);
  }

  private String deviceGetUUIDByIndex(int index) throws NvmlGpuAPIException {
    if (nvmlHandle == null) {
      return "";
    }

    Pointer device = deviceGetHandleByIndex(index);
    // Same buffer size and terminator handling as the name lookup.
    byte[] uuid = new byte[CHAR_BUFFER_SIZE];
    int ret = nvmlHandle.nvmlDeviceGetUUID(device, uuid, CHAR_BUFFER_SIZE);
    if (ret != NvmlGpuAPIException.SUCCESS) {
      throw new NvmlGpuAPIException(ret);
    }
    return Native.toString(uuid);
  }
}
