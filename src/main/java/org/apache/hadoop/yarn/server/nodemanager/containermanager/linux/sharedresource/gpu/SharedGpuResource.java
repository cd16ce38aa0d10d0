/*
 * Tracks how much of one physical GPU is handed out, in units out of
 * SharedResourceConstants.DEFAULT_GPU_BASE_UNIT, and to which containers. assignAvailableGpus
 * fills the GPU up to that base unit and returns the part of the request left over,
 * releaseResources takes back one container's share, and recoverGpu adds a known share back
 * without any capacity check. A logical id can be bound to the GPU and is dropped once the
 * consumed amount falls back to zero.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedGpuResource {
  private static final Logger LOG = LoggerFactory.getLogger(SharedGpuResource.class);

  /**
   *  Consumed amount of this GPU, out of 100.
   */
  private int consumed = 0;

  /** Physical GPU Id. */
  private int physicalId;
  
  /** Logical GPU id. */
  private String logicalId = null;

  /** Map container to usage amount of the resource. */
  private Map<ContainerId, Integer> containerGpuUsage = new ConcurrentHashMap<>();

  /**
   * Resource constructor taking the physical GPU id.
   *
   * @param physicalId numeric GPU id like 0, 1, 2, ...
   */
  protected SharedGpuResource(int physicalId) {
    if (physicalId < 0) {
      throw new IllegalArgumentException("Physical GPU Id cannot be negative value " + physicalId);
    }
    this.physicalId = physicalId;
  }

  /**
   * Binding the same id again is accepted; only a different id while one is set is refused, so the
   * GPU serves one logical id at a time.
   */
  public void assignToLogicalGPU(String logicalId) {

    if (logicalId == null || logicalId.isEmpty()) {
      throw new IllegalArgumentException("Logical GPU id cannot be null or empty");
    }

    if (this.logicalId != null && !this.logicalId.equals(logicalId)) {
      throw new IllegalArgumentException("GPU " + physicalId + " was already assigned to logicalId " +
          this.logicalId + ". Cannot change assignment to " + logicalId);
    }

    this.logicalId = logicalId;
  }

  public String getLogicalId() {
    return logicalId;
  }

  public int getPhysicalId() {
    return physicalId;
  }

  /**
   * Consume certain amount of resource.
   *
   * @param gpuReq request count for this resource
   * @return the part of the requested count that could not be assigned
   */
  public int assignAvailableGpus(int gpuReq, ContainerId containerId) {

    // Example with a base unit of 100: consumed 70 and gpuReq 50 give avail 30, so the container
    // records 30, consumed becomes 100 and 20 is returned for the caller to place elsewhere.
    int avail = SharedResourceConstants.DEFAULT_GPU_BASE_UNIT - consumed;
    if (avail >= gpuReq) {
      containerGpuUsage.put(containerId, gpuReq);
      consumed += gpuReq;
      return 0;
    } else {
      consumed += avail;
      containerGpuUsage.put(containerId, avail);
      return gpuReq - avail;
    }
  }

  protected void releaseResources(ContainerId containerId) {
    // A container with no recorded share releases nothing and leaves consumed unchanged.
    Integer used = containerGpuUsage.remove(containerId);
    if (used != null) {
      consumed -= used;
      // Clamping to zero keeps the next avail computation from exceeding the base unit.
      if (consumed < 0) {
        LOG.warn("Used amount for GPU {} after releasing container {} is negative." +
                " released amount={}, used amount={}",
            physicalId, containerId, used, consumed);
        consumed = 0;
      }
      // Clearing the logical id once the GPU is empty lets assignToLogicalGPU bind a different id
      // next time.
      if (consumed <= 0) {
        LOG.info("GPU {} with logicalId {} is free. Releasing assigned logicalId and base unit.", physicalId, logicalId);
        logicalId = null;
      }
    }
  }

  protected void recoverGpu(ContainerId containerId, int allocated) {
    if (allocated < 0) {
      throw new IllegalArgumentException("Allocation amount is negative while recovering on gpu " +
          physicalId + ": " + allocated);
    }
    // The amount is added as given, even if consumed ends up above the base unit.
    consumed += allocated;
    containerGpuUsage.put(containerId, allocated);
  }

  @Override
  public String toString() {
    return "[physicalId=" + physicalId + ",consumed=" + consumed +
        ",logicalId=" + logicalId + "]";
  }
}
