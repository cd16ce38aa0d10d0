/*
 * Fills in a node manager's configured resource with shared-GPU data and publishes it to the
 * shared-resource metrics singleton. updateConfiguredResource first writes the CPU type into the
 * singleton's attribute map. It then sets the GPU amount on the resource and records the GPU model
 * and UUIDs in that same map. Last, it hands the resource to the metrics object, whose later
 * recording reads these attributes. GPU work is skipped when global GPU support is off.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.gpu;

import java.util.Map;

import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceInformation;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuAPI;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.NodeResourceUpdaterPlugin;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedResourcePlugin;
import org.apache.hadoop.yarn.server.nodemanager.metrics.NodeManagerMetricsForSharedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedGpuNodeResourceUpdateHandler extends
    NodeResourceUpdaterPlugin {
  private static final Logger LOG =
      LoggerFactory.getLogger(SharedGpuNodeResourceUpdateHandler.class);

  @Override
  public void updateConfiguredResource(Resource res) throws YarnException {
    updateCpuResource(res);
    updateGpuResource(res);
    // Stored by reference after both updates, so metrics later read the adjusted values of res.
    NodeManagerMetricsForSharedResource.getInstance().setTotalResource(res);
    LOG.info("shared resource node update resource: {}.", res);
  }


  /**
   * Update CPU resource information.
   *
   * @param res the resource.
   */
  private void updateCpuResource(Resource res) {
    // The CPU type goes into the same shared attribute map as the GPU entries, and an unset
    // environment variable is stored as an empty string.
    Map<String, String> cpuAttributes =
        NodeManagerMetricsForSharedResource.getInstance().getGpuAttributes();
    if (cpuAttributes == null) {
      return;
    }

    String cpuType = System.getenv(SharedResourceConstants.DTF_CPU_TYPE);
    if (cpuType == null) {
      cpuType = "";
    }

    cpuAttributes.put(SharedResourceConstants.DTF_CPU_TYPE, cpuType);
  }

  private void updateGpuResource(Resource res) throws YarnException {
    if (!SharedGpuAPI.getGlobalGpuSupported()) {
      return;
    }
    SharedGpuAPI gpuAPI = SharedGpuAPI.getInstance();
    int[] gpuList = gpuAPI.getDeviceIndexList();

    long nUsableGpus = gpuList.length;
    // More GPUs than the per-node maximum fail the update, since the metrics object keeps exactly
    // that many health slots.
    if (nUsableGpus > SharedResourceConstants.DEFAULT_GPU_MAX_COUNT) {
      throw new YarnException("Found " + nUsableGpus + " usable GPUs, "
          + "however the maximum limit is" + SharedResourceConstants.DEFAULT_GPU_MAX_COUNT);
    }
    // The amount is counted in base units per GPU, so with a base unit of b, two GPUs are reported
    // as 2*b.
    nUsableGpus *= SharedResourcePlugin.getGpuBaseUnit();

    // usable gpu
    res.setResourceValue(ResourceInformation.GPU_URI, nUsableGpus);

    //get gpu attributes
    Map<String, String> gpuAttributes =
        NodeManagerMetricsForSharedResource.getInstance().getGpuAttributes();
    //set gpu model name and usuable gpu UUID
    if (nUsableGpus == 0) {
      // Empty values still create the keys, which lets the metrics side record health while
      // leaving the GPU model tag unset.
      gpuAttributes.put(SharedResourceConstants.DTF_GPU_DEVICE_NAME, "");
      gpuAttributes.put(SharedResourceConstants.DTF_GPU_UUIDS_ORDER_BY_INDEX, "");
    } else {
      // The model name comes from device 0 alone, while UUIDs are joined in device-list order.
      gpuAttributes.put(SharedResourceConstants.DTF_GPU_DEVICE_NAME, gpuAPI.getModelName(0));
      StringBuilder sb = new StringBuilder("");
      for (int i : gpuList) {
        sb.append(gpuAPI.getUUID(i));
        sb.append(",");
      }
      // Dropping the last character removes the trailing comma, so u0,u1, becomes u0,u1; a
      // non-zero amount means the list is non-empty here.
      gpuAttributes.put(SharedResourceConstants.DTF_GPU_UUIDS_ORDER_BY_INDEX, sb.substring(0, sb.length() - 1));
    }

  }
}
