/*
 * Tracks, per node, which containers hold what share of each GPU and maps the logical GPU ids
 * found in requests to physical device indices. init builds one SharedGpuResource per device index
 * and must run before any other call, because the maps start null. allocate turns a request into a
 * hint, either parsed from a placement-hint string or made up as whole-GPU entries with FAKE_n
 * ids, then binds each logical id to a physical GPU. setEnvironment writes the result into the
 * container environment, and recoverAllocation reads that same allocation string back to rebuild
 * both maps. allocate, releaseAllocation and recoverAllocation are synchronized on the allocator
 * and share the two maps.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceInformation;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceAllocator;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedResourcePlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedGpuResourceAllocator extends SharedResourceAllocator<SharedGpuResourceAllocation>  {

    private static final Logger LOG =
            LoggerFactory.getLogger(SharedGpuResourceAllocator.class);

    /**
     * Logical id to GPU, filled only by allocate and recoverAllocation; an entry is removed once
     * releasing a container leaves its GPU without a logical id.
     */
    private Map<String, SharedGpuResource> logicalIdVsGpuNode;

    /**
     * Physical device index to GPU, built once in init; its keys never change afterwards.
     */
    private Map<Integer, SharedGpuResource> physicalIdVsGpuNode;

    private int numGpuDevices;

    @Override
    public void init(Configuration conf) throws YarnException {

        // Device indices come from SharedGpuAPI; any limit set in UserConfigGpu is applied there,
        // not here.
        int[] gpuList = SharedGpuAPI.getInstance().getDeviceIndexList();

        this.numGpuDevices = gpuList.length;

        if (this.numGpuDevices > SharedResourceConstants.DEFAULT_GPU_MAX_COUNT) {
            throw new YarnException("Found " + this.numGpuDevices + " usable GPUs, however the maximum limit is"
                    + SharedResourceConstants.DEFAULT_GPU_MAX_COUNT);
        }
        // Both maps are created empty here, so calling init again drops all existing bookkeeping.
        this.logicalIdVsGpuNode = new HashMap<>(numGpuDevices);
        this.physicalIdVsGpuNode = new HashMap<>(numGpuDevices);

        for (int i : gpuList) {
            this.physicalIdVsGpuNode.put(i, new SharedGpuResource(i));
        }
    }

    public int getTotalGpus() {
        return numGpuDevices;
    }

    /**
     * A null hints map, or a missing or empty hint, yields an empty allocation, so allocate
     * succeeds with no GPUs. A hint that cannot be parsed yields null, so allocate returns null.
     */
    private SharedGpuResourceAllocation initGpuAllocationByHint(Map<String, String> hints) {
        if (hints == null) {
            return new SharedGpuResourceAllocation();
        }
        String str = hints.get(SharedResourceConstants.SUPERIOR_PLACEMENT_HINTS);
        if (str == null || str.isEmpty()) {
            return new SharedGpuResourceAllocation();
        }
        SharedGpuResourceAllocation gpuHint = SharedGpuResourceAllocation.newInstance(str);
        if (gpuHint == null) {
            LOG.error("Unable to parse hint '{}'", str);
        }
        return gpuHint;
    }

    /**
     * Builds a hint that asks for whole GPUs, each under a fresh FAKE_n id at
     * DEFAULT_GPU_BASE_UNIT. It adds one entry for each physical GPU that has no logical id, until
     * the requested count is used up. If GPUs are not globally supported, the count is 0 and an
     * empty hint is returned.
     */
    private SharedGpuResourceAllocation initGpuAllocationByGpus(Resource resource) {
        int gpus = 0;
        if (SharedGpuAPI.getGlobalGpuSupported()) {
            gpus = (int) resource.getResourceInformation(ResourceInformation.GPU_URI).getValue();
        }
        int fakeId = 0;
        SharedGpuResourceAllocation gpuHint = new SharedGpuResourceAllocation();
        outer:
        for (SharedGpuResource gpuResource: physicalIdVsGpuNode.values()) {
            if (gpus == 0) {
                break;
            }
            if (gpuResource.getLogicalId() != null) {
                continue;
            }
            // Skips FAKE_n ids already present in the logical map. Example: FAKE_0 taken, 2 GPUs
            // asked and two unassigned devices give FAKE_1 and FAKE_2. fakeId is not reset between
            // devices, so the same id is never handed out twice.
            do {
                if (!logicalIdVsGpuNode.containsKey("FAKE_"+fakeId)) {
                    gpuHint.addGpuNode("FAKE_"+fakeId, SharedResourceConstants.DEFAULT_GPU_BASE_UNIT);
                    fakeId++;
                    gpus--;
                    continue outer;
                } else {
                    fakeId++;
                }
            } while (fakeId <= SharedResourceConstants.DEFAULT_GPU_MAX_COUNT);
            LOG.error("This is impossible to happen, fakeId: {}, logicalgpu: {}, physicalgpu: {}",
                    fakeId, logicalIdVsGpuNode, physicalIdVsGpuNode);
            return null;
        }
        // Fewer unassigned devices than requested GPUs rejects the whole request rather than
        // granting part of it.
        if (gpus != 0) {
            LOG.warn("Unable to allocated all GPUs in exclusive mode. Num remaining GPUS={}", gpus);
            gpuHint = null;
        }
        return gpuHint;
    }
    /**
     * The hint string is used only when the plugin's base unit equals the scheduler default; any
     * other base unit means the request is counted in whole GPUs.
     */
    public SharedGpuResourceAllocation getGpuAllocationHint(Resource resource, Map<String, String> hints) {
        return (SharedResourcePlugin.getGpuBaseUnit()
                == SharedResourceConstants.DEFAULT_SCHEDULER_RESOURCE_GPU_BASE_UNIT) ? initGpuAllocationByHint(hints) : initGpuAllocationByGpus(resource);
    }

    /**
     * A logical id already known keeps its physical GPU. An unknown id, such as a new FAKE_n,
     * takes the first GPU with no logical id in the physical map's iteration order, or null if
     * none is left.
     */
    private SharedGpuResource getGpuResource(String logicalId) {
        SharedGpuResource gpuResource = logicalIdVsGpuNode.get(logicalId);
        if (gpuResource == null) {
            //Try to find a non-assigned GPU
            for (SharedGpuResource res : physicalIdVsGpuNode.values()) {
                if (res.getLogicalId() == null) {
                    gpuResource = res;
                    break;
                }
            }
        }
        return gpuResource;
    }

    @Override
    public synchronized SharedGpuResourceAllocation allocate(ContainerId containerId, Resource resource, Map<String, String> hints) {

        SharedGpuResourceAllocation gpuHint = getGpuAllocationHint(resource, hints);

        if (gpuHint == null) {
            return null;
        }

        SharedGpuResourceAllocation allocation = new SharedGpuResourceAllocation();
        for (Map.Entry<String, Integer> e : gpuHint.getLogicalAllocations().entrySet()) {
            String logicalId = e.getKey();
            int allocate = e.getValue();
            SharedGpuResource gpuResource = getGpuResource(logicalId);
            // GPUs reserved for earlier entries in this loop are released here too.
            if (gpuResource == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No GPU found to meet requested allocation '{}'\n{}", e, debugInfo4GPU());
                }
                releaseAllocation(containerId);
                return null;
            }
            gpuResource.assignToLogicalGPU(logicalId);
            // A nonzero result is treated as not enough capacity on that GPU.
            if (gpuResource.assignAvailableGpus(allocate, containerId) != 0) {
                LOG.warn("GPU {} <{}> does not have enough room  to satisfy {}", logicalId, gpuResource.getPhysicalId(), e);
                releaseAllocation(containerId);
                return null;
            }
            allocation.addGpuNode(logicalId, allocate, gpuResource.getPhysicalId());
            // The mapping is recorded only after capacity is reserved, so a failed entry leaves no
            // logical id behind for it.
            SharedGpuResource preVal = logicalIdVsGpuNode.put(logicalId, gpuResource);
            if (preVal != null && !preVal.equals(gpuResource)) {
                LOG.warn("Logical GPU id {} was already assigned to  physicalId {}. Now it is assigned to {}", gpuResource.getLogicalId(), gpuResource.getLogicalId(), gpuResource.getPhysicalId());
            }
        }
        LOG.info("GPU Resource Usage after allocation: physical={}, logical={}", physicalIdVsGpuNode, logicalIdVsGpuNode);
        return allocation;
    }

    @Override
    public synchronized void releaseAllocation(ContainerId containerId) {
        LOG.debug("Releasing assigned GPUs for {}", containerId);
        for (SharedGpuResource gpuResource: physicalIdVsGpuNode.values()) {
            // The logical id is read before the release so that, if the release leaves the GPU
            // without one, the now stale logical-map entry can still be found and removed.
            String logicalId = gpuResource.getLogicalId();
            gpuResource.releaseResources(containerId);
            if (logicalId != null) {
                if (gpuResource.getLogicalId() == null) {
                    logicalIdVsGpuNode.remove(logicalId);
                }
            }
        }
        LOG.info("GPU Resource Usage after release: physical={}, logical={}", physicalIdVsGpuNode, logicalIdVsGpuNode);
    }

    @Override
    public synchronized void recoverAllocation(ContainerId containerId, Map<String, String> containerEnv) {

        String allocationInfo;

        LOG.debug("containerId=\\{{}\\}={}", containerId, containerEnv);

        // The value read here is the one setEnvironment stored under the same key at launch.
        allocationInfo = containerEnv.get(SharedResourceConstants.SUPERIOR_GPU_ALLOCATION_INFO);

        SharedGpuResourceAllocation allocation = SharedGpuResourceAllocation.newInstance(allocationInfo);
        if (allocation == null) {
            return;
        }
        LOG.info("Recovered following GPU allocation for container {} : {}", containerId, allocation);

        for(Map.Entry<String, Integer> e : allocation.getLogicalAllocations().entrySet()) {
            String logicalId = e.getKey();
            int allocated = e.getValue();

            Integer physicalId = allocation.getPhysicalId(logicalId);
            // Entries with no physical id, or a device index this node did not register in init,
            // are skipped, while the other entries of the same container are still recovered.
            if (physicalId == null) {
                LOG.warn("GPU allocation with logicalId {} not mapped to physicalId", logicalId);
                continue;
            }
            SharedGpuResource gpuResource = physicalIdVsGpuNode.get(physicalId);
            if (gpuResource == null) {
                // This shouldn't happen so we won't recover
                LOG.warn("Unable to find GPU node with physicalId {} while recovering", physicalId);
                continue;
            }
            // Recover logical/physical ID
            gpuResource.assignToLogicalGPU(logicalId);
            gpuResource.recoverGpu(containerId, allocated);
            logicalIdVsGpuNode.put(logicalId, gpuResource);
        }
        LOG.info("GPU Resource Usage after recover: physical={}, logical={}", physicalIdVsGpuNode, logicalIdVsGpuNode);
    }

    @Override
    public void setEnvironment(Map<String, String> env, SharedGpuResourceAllocation allocation) {
        if (allocation != null) {
            StringBuilder yarnEnv = new StringBuilder();
            StringBuilder shareEnv = new StringBuilder();
            for (Map.Entry<String, Integer> e : allocation.getLogicalAllocations().entrySet()) {
                int physicalId = allocation.getPhysicalId(e.getKey());
                yarnEnv.append(physicalId).append(",");
                shareEnv.append(physicalId).append(":").append(e.getValue() / (float) SharedResourceConstants.DEFAULT_GPU_BASE_UNIT).append(",");
            }
            // Drops the trailing comma left by the loop; the length check keeps an empty
            // allocation from cutting past zero.
            if (yarnEnv.length() > 0) {
                yarnEnv.setLength(yarnEnv.length() - 1);
            }
            if (shareEnv.length() > 0) {
                shareEnv.setLength(shareEnv.length() - 1);
            }
            env.put(SharedResourceConstants.YARN_GPU_DEVICES, yarnEnv.toString());
            env.put(SharedResourceConstants.YARN_GPU_VENDOR, SharedGpuAPI.getInstance().getVendor());
            env.put(SharedResourceConstants.GPU_ALLOCATION_RATIO, shareEnv.toString());
            env.put(SharedResourceConstants.SUPERIOR_GPU_ALLOCATION_INFO, allocation.getAllocationInfo());
            LOG.debug("Allocation Info: {}={}", SharedResourceConstants.SUPERIOR_GPU_ALLOCATION_INFO, allocation.getAllocationInfo());
        }
    }

    /**
     * Returns the live map, so callers see and can change the allocator's own state.
     */
    public Map<String, SharedGpuResource> getLogicalIdVsGpuNode() {
        return logicalIdVsGpuNode;
    }

    public void setLogicalIdVsGpuNode(Map<String, SharedGpuResource> logicalIdVsGpuNode) {
        this.logicalIdVsGpuNode = logicalIdVsGpuNode;
    }

    public Map<Integer, SharedGpuResource> getPhysicalIdVsGpuNode() {
        return physicalIdVsGpuNode;
    }

    public void setPhysicalIdVsGpuNode(Map<Integer, SharedGpuResource> physicalIdVsGpuNode) {
        this.physicalIdVsGpuNode = physicalIdVsGpuNode;
    }

    /**
     * Built only on the debug path in allocate, when no GPU can serve a logical id.
     */
    private String debugInfo4GPU() {
        StringBuilder sb = new StringBuilder();
        sb.append("Registered GPUs: ");
        sb.append(SharedGpuAPI.getInstance().getGpuMemoryStat());
        sb.append("\nlogicalIdVsGpuNode Map: ");
        sb.append(logicalIdVsGpuNode);
        sb.append("\nAllocatedGPUMap: ");
        sb.append(physicalIdVsGpuNode);
        sb.append("\nTotal Num. GPUs: ");
        sb.append(numGpuDevices);
        return sb.toString();
    }
}
