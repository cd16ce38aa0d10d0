package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ResourceInformation;
import org.apache.hadoop.yarn.util.resource.ResourceUtils;

/**
 * Wrapper around the discoverer of the native GPU device library.
 *
 */
public class SharedGpuAPI {
  // Lazily created singleton instance
  private static volatile SharedGpuAPI instance = null;
  private SharedGpuDiscoverer gpuDiscoverer;

  /**
   * The factory may hand back null when no native library loads. Every public getter then falls
   * back to an empty or NORMAL result.
   */
  private SharedGpuAPI() {
    // To simply the logic, setGpuDiscoverer won't check null
    setGpuDiscoverer(SharedGpuDiscovererFactory.getGpuDiscoverer());
  }

  public static SharedGpuAPI getInstance() {
    if (instance == null) {
      synchronized (SharedGpuAPI.class) {
        // Second check under the lock, so two threads racing past the first check still build only
        // one instance.
        if (instance == null) {
          instance = new SharedGpuAPI();
        }
      }
    }
    return instance;
  }

  public void initialize(Configuration config) {
    UserConfigGpu.initialize(config);
  }

  public static boolean getGlobalGpuSupported() {
    // Check if gpu is configured as a resource type
    return ResourceUtils.getResourceTypes().containsKey(ResourceInformation.GPU_URI);
  }

  /**
   * Get the vendor of target GPUs.
   *
   * @return String, vendor. Empty if no discoverer is available.
   */
  public String getVendor() {
    if (gpuDiscoverer == null) {
      return "";
    }
    return gpuDiscoverer.getVendor();
  }

  /**
   * Get list of index of GPUs, taken from the user configuration if given
   * there, otherwise from the discoverer.
   *
   * @return List, GPU indexes.
   */
  public int[] getDeviceIndexList() {
    if (gpuDiscoverer == null) {
      return new int[0];
    }
    // A GPU list from the user configuration takes priority over what the discoverer reports.
    if (UserConfigGpu.getGpuListFromUserConfig()) {
      return UserConfigGpu.getGpuList();
    }
    return gpuDiscoverer.getDeviceIndexList();
  }

  /**
   * Get the model name category of target GPU.
   *
   * @param index Specify target GPU via index
   * @return String, Model category. Empty if no discoverer is available.
   */
  public String getModelName(int index) {
    if (gpuDiscoverer == null) {
      return "";
    }
    return gpuDiscoverer.getModelName(index);
  }

  /**
   * Get the GPU UUID of target GPU.
   *
   * @param index Specify target GPU via index
   * @return String, UUID. Empty if no discoverer is available.
   */
  public String getUUID(int index) {
    if (gpuDiscoverer == null) {
      return "";
    }
    return gpuDiscoverer.getUUID(index);
  }

  /**
   * Get the PCIe bus id of target GPU.
   *
   * @param index Specify target GPU via index
   * @return String, pciBusId. Empty if no discoverer is available.
   */
  public String getPciBusID(int index) {
    if (gpuDiscoverer == null) {
      return "";
    }
    return gpuDiscoverer.getPciBusID(index);
  }

  /**
   * Get used memory, total memory and memory utilization of each GPU card.
   *
   * @return statistic which contains map: index to value
   */
  public SortedMap<Integer, GpuMemoryStat> getGpuMemoryStat() {
    if (gpuDiscoverer == null) {
      return new TreeMap<>();
    }
    // Collect the stats of every listed GPU, skipping those without stats
    SortedMap<Integer, GpuMemoryStat> stats = new TreeMap<>();
    // Goes through getDeviceIndexList, so a user-configured list also limits which GPUs are
    // queried here. The TreeMap keeps the result ordered by index.
    int[] gpuList = getDeviceIndexList();

    for (int i : gpuList) {
      GpuMemoryStat gpuMemStat = gpuDiscoverer.getGpuMemoryStat(i);
      if (gpuMemStat != null) {
        stats.put(i, gpuMemStat);
      }
    }

    return stats;
  }

  /**
   * Get health and its detail, if not normal, of the target GPU.
   *
   * @param index Specify target GPU via index
   * @return GpuHealth, health info in detail.
   */
  public GpuHealth getHealth(int index) {
    // Without a discoverer, every GPU is reported as NORMAL rather than as failed.
    if (gpuDiscoverer == null) {
      return GpuHealth.NORMAL;
    }
    return gpuDiscoverer.getHealth(index);
  }

  private void setGpuDiscoverer(SharedGpuDiscoverer gpuDiscoverer) {
    this.gpuDiscoverer = gpuDiscoverer;
  }
}
