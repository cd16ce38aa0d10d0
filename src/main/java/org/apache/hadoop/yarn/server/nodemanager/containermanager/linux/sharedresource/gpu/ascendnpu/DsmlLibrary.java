/*
 * JNA binding to the native DSMI functions; each method maps to the native function of the same
 * name. Each returns a status code, which the discoverer treats as success only when it is 0.
 * Results come back through IntByReference, caller-allocated arrays, or ByReference structures
 * passed as pointers.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;

public interface DsmlLibrary extends Library {
    public int dsmi_get_device_count(IntByReference count);
    public int dsmi_list_device(int[] devicePtr, int count);
    public int dsmi_get_pcie_info(int device_id, AscendPciInfo.ByReference pciInfo);
    public int dsmi_get_device_utilization_rate(int device_id, int deviceType, IntByReference utilizationRate);
    public int dsmi_get_memory_info(int device_id, AscendMemoryInfo.ByReference memoryInfo);
    public int dsmi_get_device_health(int device_id, IntByReference health);
    public int dsmi_get_device_errorcode(int device_id, IntByReference error_count, int[] errorcode_list);
    public int dsmi_query_errorstring(int device_id, int error_code_id,byte[] errorstring,int errorstring_len);
}
