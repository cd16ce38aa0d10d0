/*
 * Binds the generic shared-resource handler to GPUs by passing it a new SharedGpuResourceAllocator
 * together with the node manager context, cgroups handler and privileged executor it receives.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.privileged.PrivilegedOperationExecutor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.CGroupsHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceHandlerImpl;

public class SharedGpuResourceHandlerImpl extends SharedResourceHandlerImpl {
    public SharedGpuResourceHandlerImpl(Context nmContext, CGroupsHandler cGroupsHandler,
                                        PrivilegedOperationExecutor privilegedOperationExecutor) {
        // Each handler instance gets its own allocator, so GPU bookkeeping is not shared between
        // handler instances.
        super(nmContext, cGroupsHandler, privilegedOperationExecutor, new SharedGpuResourceAllocator());
    }
}
