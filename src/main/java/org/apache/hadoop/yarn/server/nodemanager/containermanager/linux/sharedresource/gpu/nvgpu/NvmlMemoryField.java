/*
 * Names the NvmlMemoryt fields in native layout order: total, free, used.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

enum NvmlMemoryField {
  TOTAL("total"),
  FREE("free"),
  USED("used");

  String value;

  NvmlMemoryField(String value) {
    this.value = value;
  }

  String value() {
    return this.value;
  }
}
