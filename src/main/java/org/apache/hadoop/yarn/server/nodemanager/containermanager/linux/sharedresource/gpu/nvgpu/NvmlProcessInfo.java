/*
 * JNA mapping of one running-process entry, holding a pid and its used GPU memory; the discoverer
 * expands the ByReference form into a contiguous array that NVML fills in a single call.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

import com.sun.jna.Structure;

import java.util.List;
import java.util.Locale;

public class NvmlProcessInfo extends Structure {
  public static class ByReference extends
          NvmlProcessInfo implements Structure.ByReference {};

  public int pid;
  public long usedGpuMemory;

  protected List<String> getFieldOrder() {
    return NvmlField.getProcessField();
  }

  @Override
  public String toString() {
    return String.format(Locale.ROOT, "[pid=%d, usedGpuMemory=%d]", pid, usedGpuMemory);
  }
}
