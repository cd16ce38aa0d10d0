package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin;

import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.privileged.PrivilegedOperationExecutor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.CGroupsHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.ResourceHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceHandlerImpl;

/**
 * Shared-GPU plugin variant that creates a SharedGpuResourceHandlerImpl and, unlike the base
 * class, returns it. Everything else, including initialize and the base-unit check, comes from
 * SharedResourcePlugin.
 */
public class SharedGpuResourcePlugin extends SharedResourcePlugin {

  @Override
  public synchronized ResourceHandler createResourceHandler(
      Context context, CGroupsHandler cGroupsHandler,
      PrivilegedOperationExecutor privilegedOperationExecutor) {
    // The handler is created once; later calls return the stored instance even if they pass
    // different arguments.
    if (gpuResourceHandler == null) {
      gpuResourceHandler = new SharedGpuResourceHandlerImpl(context,
          cGroupsHandler, privilegedOperationExecutor);
    }
    return gpuResourceHandler;
  }
}
