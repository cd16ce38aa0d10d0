/*
 * Names the NvmlProcessInfo fields in native layout order: pid, then usedGpuMemory.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

enum NvmlProcessField {
  PID("pid"),
  USEDGPUMEMORY("usedGpuMemory");

  String value;

  NvmlProcessField(String value) {
    this.value = value;
  }

  String value() {
    return this.value;
  }
}
