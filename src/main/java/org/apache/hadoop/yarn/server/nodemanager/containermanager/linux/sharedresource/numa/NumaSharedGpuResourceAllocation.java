package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa;

import java.util.Map;

import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceAllocation;

/**
 * A container's NUMA shares together with its GPUs.
 */
public class NumaSharedGpuResourceAllocation extends NumaSharedResourceAllocation {
  private final SharedGpuResourceAllocation gpuResourceAllocation;

  /** Takes the nodes of numaAllocation, which is null when the node has no NUMA nodes. */
  public NumaSharedGpuResourceAllocation(NumaSharedResourceAllocation numaAllocation,
      SharedGpuResourceAllocation gpuResourceAllocation) {
    // null gives an allocation with no nodes. Zero shares are dropped by addResourceNode.
    if (numaAllocation != null) {
      for (Map.Entry<String, Resource> e : numaAllocation.getNodeIdVsResource().entrySet()) {
        addResourceNode(e.getKey(), e.getValue());
      }
    }
    // Stored by reference, as passed.
    this.gpuResourceAllocation = gpuResourceAllocation;
  }

  public SharedGpuResourceAllocation getGpuResourceAllocation() {
    return gpuResourceAllocation;
  }
}
