/*
 * Resource plugin for shared GPUs. initialize must run first: it creates the node resource
 * updater, validates the configured GPU base unit into a static field and initializes the
 * SharedGpuAPI singleton with the node configuration. createResourceHandler builds a handler on
 * first use and stores it in a protected field. This base version returns null, while the GPU
 * subclasses return their own handler. Docker command support, NM resource info and cleanup do
 * nothing here.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin;

import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.privileged.PrivilegedOperationExecutor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.CGroupsHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.ResourceHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceHandlerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuAPI;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.DockerCommandPlugin;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.NodeResourceUpdaterPlugin;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.ResourcePlugin;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.gpu.SharedGpuNodeResourceUpdateHandler;
import org.apache.hadoop.yarn.server.nodemanager.webapp.dao.NMResourceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedResourcePlugin implements ResourcePlugin {
  private static final Logger LOG = LoggerFactory.getLogger(SharedResourcePlugin.class);

  /**
   * Shared with subclasses so each one builds its own handler type into the same field.
   */
  protected SharedResourceHandlerImpl gpuResourceHandler = null;

  protected SharedGpuNodeResourceUpdateHandler resourceDiscoverHandler = null;


  /**
   * Static, so getGpuBaseUnit works without an instance; all plugin instances share it, and the
   * last successful initialize sets the value. It is 0 until then.
   */
  private static int gpuBaseUnit;

  @Override
  public synchronized void initialize(Context context) throws YarnException {
    LOG.info("shared resource plugin {} inited.", this.getClass());
    this.resourceDiscoverHandler = new SharedGpuNodeResourceUpdateHandler();

    int baseUnit = context.getConf().getInt(
        SharedResourceConstants.RM_SCHEDULER_RESOURCE_GPU_BASE_UNIT,
        SharedResourceConstants.DEFAULT_SCHEDULER_RESOURCE_GPU_BASE_UNIT);
    // An invalid unit throws here, so SharedGpuAPI is not initialized for that configuration.
    setGpuBaseUnit(baseUnit);

    SharedGpuAPI.getInstance().initialize(context.getConf());

  }

  @Override
  public synchronized ResourceHandler createResourceHandler(
      Context context, CGroupsHandler cGroupsHandler,
      PrivilegedOperationExecutor privilegedOperationExecutor) {
    if (gpuResourceHandler == null) {
      gpuResourceHandler = new SharedResourceHandlerImpl(context,
          cGroupsHandler, privilegedOperationExecutor);
    }
    // Callers of this base class get no handler, even though one is built and kept in
    // gpuResourceHandler.
    return null;
  }

  @Override
  public synchronized NodeResourceUpdaterPlugin getNodeResourceHandlerInstance() {
    // Returns null if initialize has not run.
    return resourceDiscoverHandler;
  }

  @Override
  public void cleanup() throws YarnException {

  }

  @Override
  public DockerCommandPlugin getDockerCommandPluginInstance() {
    return null;
  }

  @Override
  public NMResourceInfo getNMResourceInfo() throws YarnException {
    return null;
  }

  /**
   * Returns the GPU base unit.
   *
   * @return the base unit, either 1 or 100
   */
  public static int getGpuBaseUnit() {
    return gpuBaseUnit;
  }

  /**
   * Only the two unit constants are accepted; any other value throws YarnException and leaves the
   * previous value in place.
   */
  private static void setGpuBaseUnit(int baseUnit) throws YarnException {
    if (baseUnit != SharedResourceConstants.ORIGINAL_SCHEDULER_RESOURCE_GPU_BASE_UNIT
        && baseUnit != SharedResourceConstants.DEFAULT_SCHEDULER_RESOURCE_GPU_BASE_UNIT) {
      String message = "Gpu base uint {} is invalid. gpuBaseUnit";
      LOG.error(message);
      throw new YarnException(message);
    }
    gpuBaseUnit = baseUnit;
  }

}
