package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

import com.sun.jna.Structure;

import java.util.List;

/** PCI info struct such as: device_id,vendor_id,sub_vendor_id,sub_device_id,
 * bus, device, function (BDF)
 */
public class AscendPciInfo extends Structure {
    public int deviceid; // Device ID
    public int venderid; // Vender ID
    public int subvenderid; // Subvender ID
    public int subdeviceid; // Subdevice ID
    public int bdfDeviceid; // Physical Device ID
    public int bdfBusid; // Physical Bus ID
    public int bdfFuncid; // Physical Func ID

    public static class ByReference extends AscendPciInfo implements Structure.ByReference { }

    /**
     * JNA uses the DsmlPciField order as the native memory layout. Each name must match a public
     * field here, and the order must match the native struct.
     */
    @Override
    protected List<String> getFieldOrder() {
        return DsmlField.getPciField();
    }

    @Override
    public String toString() {
        return "PciInfo{" +
                "deviceid=" + deviceid +
                ", venderid=" + venderid +
                ", subvenderid=" + subvenderid +
                ", subdeviceid=" + subdeviceid +
                ", bdf_deviceid=" + bdfDeviceid +
                ", bdf_busid=" + bdfBusid +
                ", bdf_funcid=" + bdfFuncid +
                '}';
    }

}
