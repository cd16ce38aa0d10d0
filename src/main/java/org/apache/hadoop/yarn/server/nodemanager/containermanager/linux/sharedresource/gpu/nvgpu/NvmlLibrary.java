/*
 * Declares the NVML C entry points that JNA binds by method name when the library is loaded as
 * this interface. Each returns an int status compared against NvmlGpuAPIException.SUCCESS, and
 * results come back through the by-reference, structure or byte-array arguments. NvGpuDiscoverer
 * calls nvmlInit first and uses the other functions only after it succeeds.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public interface NvmlLibrary extends Library {
  int nvmlInit();

  int nvmlDeviceGetCount(IntByReference unit);

  int nvmlDeviceGetHandleByIndex(long index, PointerByReference device);

  int nvmlDeviceGetPciInfo(Pointer device, NvmlPciInfo.ByReference pciInfo);

  int nvmlDeviceGetName(Pointer device, byte[] name, long length);

  int nvmlDeviceGetComputeRunningProcesses(
          Pointer device,
          IntByReference infoCount,
          NvmlProcessInfo.ByReference infos);

  int nvmlDeviceGetMemoryInfo(
          Pointer device, NvmlMemoryt.ByReference memory);

  int nvmlDeviceGetUUID(
          Pointer device, byte[] uuid, int length);
}
