/*
 * JNA mapping of NVML's PCI description of a device, filled by nvmlDeviceGetPciInfo through its
 * ByReference subclass. The field order comes from NvmlPciField, so the bus-id buffer comes first
 * and the five ints follow; toString and getPciBusID both read the buffer only up to its first
 * zero byte.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.util.List;

public class NvmlPciInfo extends Structure {
  private static final int NVML_DEVICE_PCI_BUS_ID_BUFFER_SIZE = 16;
  public static class ByReference extends NvmlPciInfo implements Structure.ByReference {};

  /**
   * JNA sizes an inline array field from the array's length, so it is allocated here at 16 bytes
   * rather than left null.
   */
  public byte[] busId = new byte[NVML_DEVICE_PCI_BUS_ID_BUFFER_SIZE];
  public int domain;
  public int bus;
  public int device;
  public int pciDeviceId;
  public int pciSubSystemId;

  protected List<String> getFieldOrder() {
    return NvmlField.getPciField();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[busId=");
    sb.append(Native.toString(busId));
    sb.append(", domain=");
    sb.append(domain);
    sb.append(", bus=");
    sb.append(bus);
    sb.append(", device=");
    sb.append(device);
    sb.append(", pciDeviceId=");
    sb.append(pciDeviceId);
    sb.append(", pciSubSystemId=");
    sb.append(pciSubSystemId);
    return sb.toString();
  }
}
