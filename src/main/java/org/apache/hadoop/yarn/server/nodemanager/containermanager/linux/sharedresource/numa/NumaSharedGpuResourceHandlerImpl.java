/*
 * Gives the base shared-resource handler a newly built NumaWithSharedGpuResourceAllocator, so each
 * handler instance has allocator state of its own. The context, cgroups handler and
 * privileged-operation executor are passed through unchanged.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa;

import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.privileged.PrivilegedOperationExecutor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.CGroupsHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.NumaWithSharedGpuResourceAllocator;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceHandlerImpl;

/**
 * Binds the shared-resource handler to a NUMA-aware GPU allocator of its own.
 */
public class NumaSharedGpuResourceHandlerImpl extends SharedResourceHandlerImpl {
  public NumaSharedGpuResourceHandlerImpl(Context nmContext, CGroupsHandler cGroupsHandler,
      PrivilegedOperationExecutor privilegedOperationExecutor) {
    // A new allocator is created on every construction and is never shared between handlers.
    super(nmContext, cGroupsHandler, privilegedOperationExecutor,
        new NumaWithSharedGpuResourceAllocator());
  }
}
