/*
 * Holds, in static state, the list of GPU device indices allowed by the node manager
 * configuration. initialize reads NM_GPU_ALLOWED_DEVICES once and parses it into a sorted list of
 * indices. The getters return that list and whether it came from user configuration. When the
 * setting is absent or asks for automatic discovery, the flag stays false and the list stays
 * empty. All access goes through static synchronized methods on the class.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserConfigGpu {
    private static final Logger LOG =
            LoggerFactory.getLogger(UserConfigGpu.class);
    private static final int GPU_DEVICES_FORMAT_LENGTH = 2;
    private static final int GPU_DEVICES_MAX_LENGTH = 512;
    /**
     * Once true, later initialize calls return at once, so the configuration is only read the
     * first time a user value is seen.
     */
    private static boolean isGpuListFromUserConfig = false;
    private static int[] gpuList = {};

    private UserConfigGpu() {
        // not called
        throw new IllegalStateException("Utility class");
    }

    synchronized static boolean getGpuListFromUserConfig() {
        return isGpuListFromUserConfig;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    synchronized static int[] getGpuList() {
        return gpuList;
    }

    synchronized static void initialize(Configuration config) {
        if (isGpuListFromUserConfig) {
            return;
        }
        String devices = config.get(YarnConfiguration.NM_GPU_ALLOWED_DEVICES,
                YarnConfiguration.AUTOMATICALLY_DISCOVER_GPU_DEVICES);
        LOG.debug("Get user config devices: {}", devices);
        if (devices == null || devices.equals(YarnConfiguration.AUTOMATICALLY_DISCOVER_GPU_DEVICES)) {
            // if user not set, we can ignore it
            return;
        }
        // if user set, we must use user setting
        isGpuListFromUserConfig = true;
        gpuList = parseGpuDevicesFromUserDefinedValues(devices);
    }

    /**
     * Expects comma-separated "index:number" pairs; the part after the colon must be numeric but
     * is otherwise unused. Any bad pair, out-of-range index or repeated index rejects the whole
     * input with an empty array.
     */
    private static int[] parseGpuDevicesFromUserDefinedValues(String devices) {
        if (devices.trim().isEmpty() || devices.trim().length() > GPU_DEVICES_MAX_LENGTH) {
            LOG.error("Length of GPU devices cannot be 0 or greater than {}. Input devices: {}", GPU_DEVICES_MAX_LENGTH, devices);
            return new int[0];
        }
        String[] indexPairs = devices.split(",");
        if (indexPairs.length == 0) {
            return new int[0];
        }
        // One slot per possible index; it catches repeats and later yields the indices in
        // ascending order.
        boolean[] repeatJudge = new boolean[SharedResourceConstants.DEFAULT_GPU_MAX_COUNT];
        for (String device : indexPairs) {
            String[] splitByColon = device.trim().split(":");
            // gpu index must be in 0~31
            if (splitByColon.length != GPU_DEVICES_FORMAT_LENGTH || (!StringUtils.isNumeric(splitByColon[0].trim())) || (!StringUtils.isNumeric(splitByColon[1].trim()))) {
                LOG.error("Illegal format of individual GPU device: {}.", devices);
                return new int[0];
            }
            int gpuIndex = Integer.parseInt(splitByColon[0].trim());
            if (gpuIndex < 0 || gpuIndex >= SharedResourceConstants.DEFAULT_GPU_MAX_COUNT) {
                LOG.error("Gpu index {} out of limit {}.", gpuIndex,
                        SharedResourceConstants.DEFAULT_GPU_MAX_COUNT - 1);
                return new int[0];
            }
            if (repeatJudge[gpuIndex]) {
                LOG.error("Gpu index repeat, input: {}.", devices);
                return new int[0];
            }
            repeatJudge[gpuIndex] = true;
        }
        // Every pair passed the repeat check, so exactly indexPairs.length slots are set and the
        // array fills completely. Example: "2:1,0:0" gives [0, 2].
        int loop = 0;
        int[] gpuIndexes = new int[indexPairs.length];
        for (int index = 0; index < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; index++) {
            if (repeatJudge[index]) {
                gpuIndexes[loop++] = index;
            }
        }
        LOG.info("Get user config gpu: {}", gpuIndexes);
        return gpuIndexes;
    }
}
