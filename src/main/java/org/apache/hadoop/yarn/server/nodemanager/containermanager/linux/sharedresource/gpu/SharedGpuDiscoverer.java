package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

/**
 * Interface of the GPU device discoverers backed by native libraries.
 *
 */
public interface SharedGpuDiscoverer {
  /**
   * Get the vendor of target GPUs.
   *
   * @return String, vendor.
   */
  String getVendor();

  /**
   * Get list of index of GPUs, which is properly sorted and clearly addressed.
   *
   * @return List, GPU indexes.
   */
  int[] getDeviceIndexList();

  /**
   * Get the model name category of target GPU.
   *
   * @param index Specify target GPU via index
   * @return String, Model category.
   */
  String getModelName(int index);

  /**
   * Get the GPU UUID of target GPU.
   *
   * @param index Specify target GPU via index
   * @return String, UUID.
   */
  String getUUID(int index);

  /**
   * Get the PCIe bus id of target GPU.
   *
   * @param index Specify target GPU via index
   * @return String, pciBusId.
   */
  String getPciBusID(int index);

  /**
   * Get used memory, total memory and memory utilization of the target GPU.
   *
   * @param index Specify target GPU via index
   * @return memory statistic of the GPU
   */
  GpuMemoryStat getGpuMemoryStat(int index);

  /**
   * Get health and its detail of the target GPU.
   *
   * @param index Specify target GPU via index
   * @return GpuHealth, health info in detail.
   */
  GpuHealth getHealth(int index);
}
