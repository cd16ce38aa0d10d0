/*
 * Lists the NvmlPciInfo field names in native layout order, with the bus-id buffer first;
 * NvmlField turns these into JNA's field order.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

enum NvmlPciField {
  BUSID("busId"),
  DOMAIN("domain"),
  BUS("bus"),
  DEVICE("device"),
  PCIDEVICEID("pciDeviceId"),
  PCISUBSYSTEMID("pciSubSystemId");

  String value;

  NvmlPciField(String value) {
    this.value = value;
  }

  String value() {
    return this.value;
  }
}
