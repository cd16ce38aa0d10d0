package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa;

import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.yarn.api.records.Resource;

/**
 * The memory and vcores a container got on each NUMA node.
 */
public class NumaSharedResourceAllocation {
  /**
   * Sorted by node id as a string ("10" before "2"), so the environment strings list nodes in the
   * same order every time.
   */
  private final Map<String, Resource> nodeIdVsResource = new TreeMap<>();

  public NumaSharedResourceAllocation() {
  }

  public NumaSharedResourceAllocation(String nodeId, Resource resource) {
    addResourceNode(nodeId, resource);
  }

  /** A node given again adds up; a zero share adds nothing. */
  public void addResourceNode(String nodeId, Resource resource) {
    // Keeps 0 MB, 0 vcore entries out, so such a node is never written to the environment.
    if (resource.getMemorySize() == 0 && resource.getVirtualCores() == 0) {
      return;
    }
    Resource share = nodeIdVsResource.get(nodeId);
    nodeIdVsResource.put(nodeId, share == null
        ? NumaSharedResourceAllocator.cloneResource(resource)
        : Resource.newInstance(share.getMemorySize() + resource.getMemorySize(),
            share.getVirtualCores() + resource.getVirtualCores()));
  }

  Map<String, Resource> getNodeIdVsResource() {
    return nodeIdVsResource;
  }
}
