/*
 * Tracks one NUMA node's capacity, its running totals of used memory and vcores, and each
 * container's accumulated share, so that a release subtracts exactly what was given. Callers
 * either check with isResourcesAvailable and then call assignResources, or take a partial fit with
 * assignAvailableResources. Every method that touches the totals is synchronized on the node, but
 * a check and a later assign are two separate locked calls.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;

/**
 * Memory (MB) and vcores of one NUMA node, and each container's share of them.
 */
public class NumaNodeSharedResource {
  private final String nodeId;
  private final long totalMemory;
  private final int totalCpus;
  private long usedMemory;
  private int usedCpus;
  /**
   * Holds the per-container sum of what was assigned on this node. releaseResources subtracts this
   * sum, which returns the used totals to their earlier values.
   */
  private final Map<ContainerId, Resource> containerVsShare = new HashMap<>();

  public NumaNodeSharedResource(String nodeId, long totalMemory, int totalCpus) {
    this.nodeId = nodeId;
    this.totalMemory = totalMemory;
    this.totalCpus = totalCpus;
  }

  public String getNodeId() {
    return nodeId;
  }

  public synchronized boolean isResourcesAvailable(Resource resource) {
    return totalMemory - usedMemory >= resource.getMemorySize()
        && totalCpus - usedCpus >= resource.getVirtualCores();
  }

  /** Adds the whole resource to the container's share on this node. */
  public synchronized void assignResources(Resource resource, ContainerId containerId) {
    usedMemory += resource.getMemorySize();
    usedCpus += resource.getVirtualCores();
    Resource share = containerVsShare.get(containerId);
    // A second assignment to the same container adds to its share rather than replacing it. For
    // example, 1024 MB:2 followed by 512 MB:1 gives 1536 MB:3.
    containerVsShare.put(containerId, share == null
        ? NumaSharedResourceAllocator.cloneResource(resource)
        : Resource.newInstance(share.getMemorySize() + resource.getMemorySize(),
            share.getVirtualCores() + resource.getVirtualCores()));
  }

  /**
   * Assigns as much of the resource as this node has free and returns the part left unassigned.
   */
  public synchronized Resource assignAvailableResources(Resource resource,
      ContainerId containerId) {
    // Each dimension takes the smaller of the request and the free amount. A request of 4096 MB:4
    // on a node with 3000 MB and 8 vcores free assigns 3000:4 and returns 1096:0.
    long memory = Math.min(resource.getMemorySize(), totalMemory - usedMemory);
    int cpus = Math.min(resource.getVirtualCores(), totalCpus - usedCpus);
    assignResources(Resource.newInstance(memory, cpus), containerId);
    return Resource.newInstance(resource.getMemorySize() - memory,
        resource.getVirtualCores() - cpus);
  }

  /**
   * A container with no share on this node is ignored, so a release can be sent to every node.
   */
  synchronized void releaseResources(ContainerId containerId) {
    Resource share = containerVsShare.remove(containerId);
    if (share != null) {
      usedMemory -= share.getMemorySize();
      usedCpus -= share.getVirtualCores();
    }
  }

  @Override
  public synchronized String toString() {
    return "NUMA node " + nodeId + " [memory " + usedMemory + "/" + totalMemory + " MB, vcores "
        + usedCpus + "/" + totalCpus + ", containers " + containerVsShare + "]";
  }
}
