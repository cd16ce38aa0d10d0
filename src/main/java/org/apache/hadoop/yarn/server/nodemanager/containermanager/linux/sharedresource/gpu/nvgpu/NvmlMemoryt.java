/*
 * JNA mapping of NVML's device memory report: three longs in the order given by NvmlMemoryField,
 * passed as a pointer through ByReference so NVML can fill it in.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

import com.sun.jna.Structure;

import java.util.List;
import java.util.Locale;

public class NvmlMemoryt extends Structure {
  public static class ByReference extends NvmlMemoryt implements Structure.ByReference {};

  public long total;
  public long free;
  public long used;

  protected List<String> getFieldOrder() {
    return NvmlField.getMemoryField();
  }

  @Override
  public String toString() {
    return String.format(Locale.ROOT, "[free=%d, total=%d, used=%d]", free, total, used);
  }
}
