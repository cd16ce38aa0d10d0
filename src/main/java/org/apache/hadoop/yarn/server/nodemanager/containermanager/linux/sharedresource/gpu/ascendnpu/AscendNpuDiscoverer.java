/*
 * Reports Ascend NPU devices through the shared-GPU discovery interface by calling a native DSMI
 * library through JNA. The constructor casts the supplied library handle once. Each query then
 * calls the handle for one device index, and a nonzero return code or an out-of-range value
 * becomes a logged error plus a fallback result: an empty array, an empty string, null, or an
 * alarm health. Memory use is derived from the total size and a utilization percentage. Health
 * checks that find a fault log up to five error strings per chip, throttled by a per-chip
 * timestamp array.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.HashMap;
import java.util.Locale;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;

import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuHealth;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuMemoryStat;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuDiscoverer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AscendNpuDiscoverer implements SharedGpuDiscoverer{
    private static final Logger LOG = LoggerFactory.getLogger(AscendNpuDiscoverer.class);

    /**
     * The DSMI calls return this code on success; any other value is handled as a failure.
     */
    private static final int SUCCESS = 0;

    /**
     * PCI 总线 ID 中默认的 domain 值
     */
    private static final int DEFAULT_PCI_BUSID_DOMAIN = 0;

    /**
     * 厂商名称
     */
    private static final String DEFAULT_VENDOR_NAME = "Ascend";

    /**
     * 默认的 Ascend NPU 名称
     */
    private static final String DEFAULT_ASCEND_NAME = "Ascend 310";

    /**
     * Mb 字节数
     */
    private static final long BYTES_IN_MB = 1024L * 1024L;

    /**
     * 利用率的最大值
     */
    private static final int MAX_UTILIZATION_RATE = 100;

    /**
     * 错误码的最大数量
     */
    private static final int ERROR_CODE_MAX_NUM = 128;

    /**
     * 打印错误码的最大数量
     */
    private static final int ERROR_CODE_PRINT_NUM = 5;

    /**
     * 错误字符串的缓冲区大小
     */
    private static final int ERROR_STRING_BUF_SIZE = 48;

    /**
     * 打印泛洪的间隔时间 10分钟
     */
    private static final int GPU_ERROR_PRINT_INTERVAL_TIME = 600000;

    /**
     * DSMLI 库句柄
     */
    private DsmlLibrary dsmiHandle;

    /**
     * 记录每张 GPU 打印时间戳
     */
    private long[] gpuErrorPrintTimeStamp;

    /**
     * All setup happens here. A null handle is accepted, and it makes each query return its
     * fallback without calling native code.
     */
    public AscendNpuDiscoverer(Library libHandle) {
        this.init(libHandle);
    }

    @Override
    public String getVendor() {
        return DEFAULT_VENDOR_NAME;
    }

    @Override
    public int[] getDeviceIndexList() {
        return deviceGetIdList();
    }

    @Override
    public String getModelName(int index) {
        return DEFAULT_ASCEND_NAME;
    }

    @Override
    public String getUUID(int index) {
        return "";
    }

    @Override
    public String getPciBusID(int index) {
        AscendPciInfo pciInfo = deviceGetPciInfo(index);
        if (pciInfo == null) {
            return "";
        }
        // The domain is fixed at 0, so bus 0x3b, device 0, function 0 formats as 0000:3b:00.0; an
        // empty string means no handle or a failed PCI query.
        return String.format(Locale.ROOT, "%04x:%02x:%02x.%x", DEFAULT_PCI_BUSID_DOMAIN,
                pciInfo.bdfBusid, pciInfo.bdfDeviceid, pciInfo.bdfFuncid);
    }

    @Override
    public GpuMemoryStat getGpuMemoryStat(int index) {
        return getGpuMemoryStatByIndex(index);
    }

    @Override
    public GpuHealth getHealth(int index) {
        return deviceGetHealth(index);
    }

    private void init(Library libHandle) {
        // Class.cast returns null for a null handle and throws ClassCastException for a library
        // that is not a DsmlLibrary.
        dsmiHandle = DsmlLibrary.class.cast(libHandle);

        // 初始化 gpu 时间戳，用来控制打印频率
        long timestamp = System.currentTimeMillis();
        // Each slot is seeded with the construction time, so no chip error is logged until one
        // print interval has passed since startup.
        gpuErrorPrintTimeStamp = new long[SharedResourceConstants.DEFAULT_GPU_MAX_COUNT];
        for (int i = 0; i < gpuErrorPrintTimeStamp.length; i++) {
            gpuErrorPrintTimeStamp[i] = timestamp;
        }
    }

    /**
     * 通过 gpu index 获得显存信息
     * @param index gpu index value
     * @return GpuMemoryStat 数据结构
     */
    private GpuMemoryStat getGpuMemoryStatByIndex(int index) {
        if (dsmiHandle == null) {
            return null;
        }
        AscendMemoryInfo.ByReference memoryInfo = new AscendMemoryInfo.ByReference();
        // memorySize is scaled as megabytes below; a zero or negative size is treated like a
        // failed call.
        int returnCode = dsmiHandle.dsmi_get_memory_info(index, memoryInfo);
        // 无显存输出打印错误并返回
        if ((returnCode != SUCCESS) || (memoryInfo.memorySize <= 0)) {
            LOG.error("Get memory size {} for index {}, Error num: {}",
                    memoryInfo.memorySize, index, returnCode);
            return null;
        }

        IntByReference utilizationRate = new IntByReference(0);
        // Passes the MEMORY type code to get the memory utilization percentage.
        returnCode = dsmiHandle.dsmi_get_device_utilization_rate(index,
                AscendDeviceType.MEMORY.value(), utilizationRate);

        int memoryUtilizationRate = utilizationRate.getValue();
        // Only a rate from 1 to 100 is accepted, so a device reporting 0% use also yields null.
        if ((returnCode != SUCCESS) || (memoryUtilizationRate <= 0)
                || (memoryUtilizationRate > MAX_UTILIZATION_RATE)) {
            LOG.error("Get memory utilization rate {} for index {}, Error num: {}",
                    memoryUtilizationRate, index, returnCode);
            return null;
        }

        // Multiplying by a long widens memorySize, so the int never overflows. For example, 8192
        // MB at 25% gives a total of 8589934592 bytes, 2147483648 used and 6442450944 free.
        final long totalMem = memoryInfo.memorySize * BYTES_IN_MB;
        final long usedMem = totalMem * memoryUtilizationRate / MAX_UTILIZATION_RATE;
        final long freeMem = totalMem - usedMem;

        GpuMemoryStat stat = new GpuMemoryStat();
        // The usage map stays empty and process usage is flagged unsupported; only device-wide
        // totals are filled in.
        stat.setUsage(new HashMap<>());
        stat.setFreeMem(freeMem);
        stat.setUsedMem(usedMem);
        stat.setTotalMem(totalMem);
        stat.setSupportProcessUsage(false);
        return stat;
    }

    /**
     * 获取 GPU 个数
     * @return GPU 个数
     */
    private int deviceGetCount() {
        // Returns 0 when there is no handle, the call fails or the count is negative, which makes
        // deviceGetIdList return an empty array.
        if (dsmiHandle == null) {
            return 0;
        }
        IntByReference count = new IntByReference();
        int returnCode = this.dsmiHandle.dsmi_get_device_count(count);
        if ((returnCode != SUCCESS) || (count.getValue() < 0)) {
            LOG.error("Get device count {}, Error num: {}",
                    count.getValue(), returnCode);
            return 0;
        }
        return count.getValue();
    }

    /**
     * 获取 GPU 的 PCI 信息
     *
     * @param index GPU 的索引
     * @return GPU PCI 信息
     */
    private AscendPciInfo deviceGetPciInfo(int index) {
        if (dsmiHandle == null) {
            return null;
        }
        AscendPciInfo.ByReference pciInfo = new AscendPciInfo.ByReference();
        int returnCode = dsmiHandle.dsmi_get_pcie_info(index, pciInfo);
        if (returnCode != SUCCESS) {
            LOG.error("Get pci busID for index {}, Error num: {}", index, returnCode);
            return null;
        }
        return pciInfo;
    }

    /**
     * Get the installed GPU device list
     * @return An array of all the GPU device IDs; and length is equal to the
     * installed GPU number
     */
    private int[] deviceGetIdList() {
        // A positive count is only possible with a non-null handle, so dsmiHandle can be used past
        // the zero check.
        int deviceCount = this.deviceGetCount();
        if (deviceCount == 0) {
            return new int[0];
        }
        int[] deviceIdList = new int[deviceCount];
        // The count is passed as the array's capacity, and the native call writes device IDs into
        // the array; on failure the array is dropped and an empty one returned.
        int returnCode = dsmiHandle.dsmi_list_device(deviceIdList, deviceCount);
        if (returnCode != SUCCESS) {
            LOG.error("Get list device, Error num: {}, count: {}",
                    returnCode, deviceCount);
            return new int[0];
        }
        return deviceIdList;
    }

    /**
     * 查询 GPU 单机故障模式
     * @param index GPU 的索引
     */
    private void deviceErrorInfoPrint(int index) {
        if (dsmiHandle == null) {
            return;
        }
        IntByReference count = new IntByReference();
        int[] errorCode = new int[ERROR_CODE_MAX_NUM];
        // Error codes are written into the 128-slot buffer, and the number found is written into
        // count.
        int returnCode = dsmiHandle.dsmi_get_device_errorcode(index, count, errorCode);
        if (returnCode != SUCCESS || count.getValue() < 0) {
            LOG.error("Get error code for chip {}, error count {}, Error num: {}",
                    index, count.getValue(), returnCode);
            return;
        }

        int countNum = count.getValue();
        if (countNum == 0) {
            return;
        }

        // Only the first five codes are resolved and logged, however many the chip reports.
        if (countNum > ERROR_CODE_PRINT_NUM) {
            countNum = ERROR_CODE_PRINT_NUM;
        }

        // One 48-byte buffer is reused for every code; Native.toString reads it up to the first
        // NUL byte.
        byte[] errorString = new byte[ERROR_STRING_BUF_SIZE];
        for (int i = 0; i < countNum; i++) {
            String errorCodeHexString = Integer.toHexString(errorCode[i]).toUpperCase();
            returnCode = dsmiHandle.dsmi_query_errorstring(
                    index, errorCode[i], errorString, ERROR_STRING_BUF_SIZE);
            if (returnCode != SUCCESS) {
                LOG.error("Find error for chip {}, "
                        + "Get error string for errorCode {}, return: {}",
                        index, errorCodeHexString, returnCode);
            } else {
                String errorValue = Native.toString(errorString);
                // The throttle stamps the chip on its first print, so later codes in the same pass
                // are normally suppressed.
                deviceErrorIntermitPrint(index, errorCodeHexString, errorValue);
            }
        }
    }

    /**
     * Logs only if 600000 ms have passed since this chip's last print, then resets its timestamp.
     * For example, with construction at time T, an error at T+5 min is dropped, one at T+11 min
     * prints, and the next can print from T+21 min. The method is synchronized, so threads read
     * and update the array one at a time.
     */
    private synchronized void deviceErrorIntermitPrint(int index, String errorCode, String errorString) {
        long curTime = System.currentTimeMillis();
        if (curTime - gpuErrorPrintTimeStamp[index] < GPU_ERROR_PRINT_INTERVAL_TIME) {
            return;
        }
        LOG.error("Find error for chip {}, errorCode: {}, errorString: {}",
                index, errorCode, errorString);
        gpuErrorPrintTimeStamp[index] = curTime;
    }

    /**
     * 获取 GPU 设备的健康状态
     * @param index GPU 设备的索引值
     * @return 返回 GPU 设备的健康状态
     */
    private GpuHealth deviceGetHealth(int index) {
        // With no handle, the device is reported NORMAL rather than alarmed.
        if (dsmiHandle == null) {
            return GpuHealth.NORMAL;
        }

        IntByReference health = new IntByReference();
        int returnCode = this.dsmiHandle.dsmi_get_device_health(index, health);
        // A failed health query is reported as EMERGENCY_ALRAM.
        if (returnCode != SUCCESS) {
            LOG.error("Get device health, Error num: {}", returnCode);
            return GpuHealth.EMERGENCY_ALRAM;
        }

        // The raw value is compared with GpuHealth.value(); only a non-normal value triggers
        // error-code logging before it is mapped.
        if (health.getValue() == GpuHealth.NORMAL.value()) {
            return GpuHealth.NORMAL;
        } else {
            // 查询 GPU 单机故障模式
            deviceErrorInfoPrint(index);
        }

        // when not normal, check all values
        for (GpuHealth eachHealth : GpuHealth.values()) {
            if (eachHealth.value() == health.getValue()) {
                return eachHealth;
            }
        }
        // out of limit
        LOG.error("Get device health {} out of limit.", health.getValue());
        // A raw value with no matching GpuHealth constant is escalated to EMERGENCY_ALRAM.
        return GpuHealth.EMERGENCY_ALRAM;
    }
}
