/*
 * Allocates NUMA-node memory and vcores together with shared GPUs for containers. init maps each
 * visible GPU to a NUMA node, read either from the PCI topology in sysfs or from per-node GPU
 * lists in configuration. allocate first asks the GPU allocator for a hint. If none of the hinted
 * logical GPUs is already bound, it tries to place the whole container on one NUMA node that has
 * enough free GPUs, rotating the starting node. Otherwise it lets the GPU allocator choose GPUs
 * and then places memory and vcores on those GPUs' NUMA nodes, spilling over round-robin. With no
 * NUMA nodes, only the GPU allocator is used; release, recover and environment setup go to both
 * allocators.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuAPI;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResource;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceAllocation;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuResourceAllocator;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa.NumaNodeSharedResource;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa.NumaSharedGpuResourceAllocation;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa.NumaSharedResourceAllocation;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa.NumaSharedResourceAllocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumaWithSharedGpuResourceAllocator extends NumaSharedResourceAllocator {

  private static final Logger LOG =
          LoggerFactory.getLogger(NumaWithSharedGpuResourceAllocator.class);

  /**
   * Holds the physical and logical GPU maps that this class reads and changes directly during
   * allocation; init sets it up after the parent, while release and recover call it before the
   * parent.
   */
  private SharedGpuResourceAllocator gpuAllocator
          = new SharedGpuResourceAllocator();

  /**
   * Built only for the GPUs the GPU allocator holds, in ascending physical id order; stays null
   * when init returns early.
   */
  private Map<Integer, String> gpuId2NumaId;
  /**
   * Inverse of gpuId2NumaId: each NUMA node id detected by the parent maps to the set of visible
   * GPU physical ids on it, which may be empty; it is built in init alongside gpuId2NumaId.
   */
  private Map<String, Set<Integer>> numaIdVsGpuId;

  /**
   * Returns the first non-blank trimmed line of the numa_node file, or an empty string when the
   * file is blank or unreadable; read errors are only logged, and the caller turns the empty
   * result into an exception.
   */
  private String getNumaIdFromPciBusFile(File pciBusFile) {
    String numaId = "";
    try (BufferedReader br = new BufferedReader(new FileReader(pciBusFile))) {
      String line;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty()) {
          continue;
        }
        numaId = line;
        break;
      }
    } catch (Exception exp) {
      LOG.error("Unable to read NUMA id from {}, error message:{}",
              pciBusFile.getPath(), exp.getMessage());
    }
    return numaId;
  }

  /**
   * Keeps the text before the second colon of a PCI bus id, so "0000:3b:00.0" gives "0000:3b";
   * returns an empty string when the id has fewer than two colons.
   */
  private String getPciDomainBusFromBusID(String busID) {
    String domainBus = "";
    // avoid regex match, just find 2nd ":"
    int idx = busID.indexOf(':');
    if (idx < 0) {
      return domainBus;
    }
    // Searching from just past the first colon finds the second one.
    idx = busID.indexOf(':', idx + 1);
    if (idx < 0) {
      return domainBus;
    }
    domainBus = busID.substring(0, idx);
    return domainBus;
  }

  /**
   * Finds a GPU's NUMA node by taking its PCI bus id from the GPU API, building the sysfs path
   * from the domain:bus prefix and the full id, and reading numa_node there; each failed step
   * throws IllegalArgumentException, which init catches to turn off NUMA placement.
   */
  private String getGpuNumaIdFromTopology(int physicalId) {
    String numaID = "";

    SharedGpuAPI gpuApi = SharedGpuAPI.getInstance();
    String busId = gpuApi.getPciBusID(physicalId);
    if (busId.isEmpty()) {
      throw new IllegalArgumentException("Get invalid busID:" + busId);
    }
    String domainBus = getPciDomainBusFromBusID(busId);
    if (domainBus.isEmpty()) {
      throw new IllegalArgumentException("Get invalid busID:" + busId);
    }
    String path = String.format(Locale.ROOT,
            "/sys/class/pci_bus/%s/device/%s/numa_node", domainBus, busId);
    File pciBusFile = new File(path);
    // Falls back to the lower-cased path when the path as built does not exist; the log line below
    // still prints the path as built.
    if (!pciBusFile.exists()) {
      pciBusFile = new File(path.toLowerCase(Locale.ENGLISH));
    }
    LOG.info("GPU {}, busId {}, NUMA path: '{}'", physicalId, busId, path);
    numaID = getNumaIdFromPciBusFile(pciBusFile);
    if (numaID.isEmpty()) {
      throw new IllegalArgumentException(
          "Unable to read NUMAid from '" + path + "'");
    }
    // Only NUMA ids the parent detected are accepted, so the later lookups in numaNodeIdVsResource
    // by this id always find a node.
    if (!numaNodeIdVsResource.containsKey(numaID)) {
      throw new IllegalArgumentException("GPU " + physicalId +
              " is assigned to NUMA node " + numaID +
              " which is not detected");
    }
    return numaID;
  }

  /**
   * Fills allGpu2Numa with physical GPU id to NUMA id, taken from topology for every device the
   * GPU API lists, or else from config keys of the form
   * yarn.nodemanager.numa-awareness.<nodeId>.gpus holding comma-separated ids.
   */
  private void getAllGpu2Numa(Configuration conf,
      Map<Integer, String> allGpu2Numa) {
    LOG.info("Getting GPUs NUMA node info");
    boolean readTopology =
            conf.getBoolean(YarnConfiguration.NM_NUMA_AWARENESS_READ_TOPOLOGY,
            YarnConfiguration.DEFAULT_NM_NUMA_AWARENESS_READ_TOPOLOGY);
    // read from topology
    if (readTopology) {
      SharedGpuAPI gpuApi = SharedGpuAPI.getInstance();
      int[] gpuList = gpuApi.getDeviceIndexList();
      for (int physicalId : gpuList) {
        String numaId = getGpuNumaIdFromTopology(physicalId);
        allGpu2Numa.put(physicalId, numaId);
      }
      // When topology reading is on, the per-node config lists are never consulted.
      return;
    }
    // Otherwise read from config

    Collection<String>  nodeIds = conf.getStringCollection(
        YarnConfiguration.NM_NUMA_AWARENESS_NODE_IDS);
    for (String nodeId : nodeIds) {
      String gpus = conf.get(
              "yarn.nodemanager.numa-awareness." + nodeId + ".gpus",
              null);
      if (gpus == null || gpus.isEmpty()) {
          LOG.warn("No GPU device on NUMA node {} could be read from " +
              "configuration.", nodeId);
          continue;
      }
      // For example, "0,1" under node "0" maps GPUs 0 and 1 to "0"; an entry such as " 2" fails
      // isNumeric because of the space and is skipped with a warning, and a GPU listed under two
      // nodes keeps the node read last.
      String[] str = gpus.split(",");
      for (String idStr : str) {
          if (!StringUtils.isNumeric(idStr)) {
              LOG.warn("Error parsing gpu ids on numa node. " +
                      "ids is not a number.");
              continue;
          }
          int id = Integer.parseInt(idStr);
          if (id < 0) {
              continue;
          }
          allGpu2Numa.put(id, nodeId);
      }
    }
  }

  /**
   * Sets up the parent NUMA state and the GPU allocator, then, if NUMA nodes exist, maps in
   * ascending id order the first nGpus GPUs the GPU allocator holds. Example: allGpu2Numa {0:"0",
   * 1:"0", 2:"1", 3:"1"}, allocator holding 1 and 3, nGpus 2 gives gpuId2NumaId {1:"0", 3:"1"}.
   */
  @Override
  public void init(Configuration conf) throws YarnException {
    super.init(conf);
    gpuAllocator.init(conf);
    // Without NUMA nodes both maps stay null; allocate then takes the GPU-only path, which never
    // reads them.
    if (numaNodesList.isEmpty()) {
      return;
    }

    // Sorted so the visible GPUs are mapped in physical id order.
    SortedMap<Integer, String> allGpu2Numa = new TreeMap<>();
    try {
      getAllGpu2Numa(conf, allGpu2Numa);
    } catch (IllegalArgumentException e) {
      // clearing the NUMA node list falls back to plain GPU allocation
      numaNodesList = new ArrayList<>();
      return;
    }
    int nGpus = gpuAllocator.getTotalGpus();
    // Visible GPUs may not outnumber the GPUs found; for example, 4 visible and 2 found throws
    // YarnException and init fails.
    if (nGpus > allGpu2Numa.size()) {
      throw new YarnException("Number of GPUs set to be visible to NodeManager"
          + " is greater than total number of GPUs on the node. Visible GPUs="
          + nGpus + ", All GPUs=" + allGpu2Numa.size());
    }
    LOG.info("NUMA configuration of all GPUs: {}. " +
        "Picking the first {} out of total {} found", allGpu2Numa, nGpus,
        allGpu2Numa.size());
    gpuId2NumaId = new HashMap<>();
    numaIdVsGpuId = new HashMap<>();
    // Creating a set for every NUMA node up front means a node without GPUs yields an empty set in
    // getFreeGpus rather than null.
    for (String numId : numaNodeIdVsResource.keySet()) {
      numaIdVsGpuId.put(numId, new HashSet<>());
    }
    for (Map.Entry<Integer, String> e : allGpu2Numa.entrySet()) {
      if (nGpus == 0) {
        break;
      }
      // GPUs missing from the allocator's physical map are not visible to this NodeManager, so
      // they are skipped and do not count toward nGpus.
      if (!gpuAllocator.getPhysicalIdVsGpuNode().containsKey(e.getKey())) {
        continue;
      }
      gpuId2NumaId.put(e.getKey(), e.getValue());
      numaIdVsGpuId.get(e.getValue()).add(e.getKey());
      nGpus--;
    }
    LOG.info("Visible GPU to NUMA configuration: {}, {}", gpuId2NumaId,
        numaIdVsGpuId);
  }

  /**
   * Collects GPUs on the node whose logical id is null, meaning they are not bound to any logical
   * GPU yet; their order follows the HashSet holding the node's GPU ids.
   */
  private List<SharedGpuResource> getFreeGpus(
          NumaNodeSharedResource numaNode) {
    List<SharedGpuResource> freeGpus = new ArrayList<>();
    for (Integer physicalId : numaIdVsGpuId.get(numaNode.getNodeId())) {
      SharedGpuResource gpuResource = gpuAllocator.getPhysicalIdVsGpuNode()
              .get(physicalId);
      if (gpuResource.getLogicalId() == null) {
        freeGpus.add(gpuResource);
      }
    }
    LOG.info("Number of free GPUs on NUMA node {} is {}: {}",
            numaNode.getNodeId(), freeGpus.size(), freeGpus);
    return freeGpus;
  }

  /**
   * Allocate GPUs for container in the order of hint.
   */
  private SharedGpuResourceAllocation allocateGpuForContainer(
          ContainerId containerId,
          SharedGpuResourceAllocation gpuHint,
          List<SharedGpuResource> freeGpus) throws YarnException {
    // assign all required amount of gpu resources onto those numa node
    int idx = 0;
    SharedGpuResourceAllocation gpuAllocation
            = new SharedGpuResourceAllocation();
    for (Map.Entry<String, Integer> e :
            gpuHint.getLogicalAllocations().entrySet()) {
      // this is expected to work
      SharedGpuResource gpuResource = freeGpus.get(idx);
      String logicalId = e.getKey();
      int allocate = e.getValue();
      gpuResource.assignToLogicalGPU(logicalId);
      // A nonzero return means the share did not fit; releaseAllocation then frees everything this
      // container holds, including the NUMA resources the caller just assigned, before the
      // exception is thrown.
      if (gpuResource.assignAvailableGpus(
              allocate, containerId) != 0) {
        LOG.warn("GPU {} <{}> does not have enough room "
                        + " to satisfy {}",
                logicalId, gpuResource.getPhysicalId(), e);
        releaseAllocation(containerId);
        throw new YarnException("This is impossible to happen, "
                + "this numa node has enough free gpus, but gpu resource does "
                + "not have enough room to satisfy");
      }
      gpuAllocation.addGpuNode(logicalId, allocate,
              gpuResource.getPhysicalId());

      SharedGpuResource preVal = gpuAllocator.getLogicalIdVsGpuNode()
                      .put(logicalId, gpuResource);
      // Replacing a different GPU under the same logical id is only logged; the new GPU stays in
      // the map.
      if ((preVal != null) && (!preVal.equals(gpuResource))) {
        LOG.warn("Logical GPU id {} was already assigned to physicalId "
                        + "{}. Now it is assigned to {}",
                gpuResource.getLogicalId(), preVal.getPhysicalId(),
                gpuResource.getPhysicalId());
      }
      idx++;
    }
    return gpuAllocation;
  }

  /**
   * Try to fit all resources of the container on a single numa node
   * which has enough free gpu resources.
   *
   * This algorithm can be improved to use bin-pack, or GPU-first,
   * in order to reduce the GPU usage fragment.
   *
   * @return the allocation, or null if no single numa node fits
   */
  private NumaSharedGpuResourceAllocation allocateForGpuUnBounded(
      Resource resource, ContainerId containerId,
      SharedGpuResourceAllocation gpuHint) throws YarnException {
    // try to assign all resources to some numa node first
    Resource numRes = NumaSharedResourceAllocator.cloneResource(resource);
    for (int index = 0; index < noOfNumaNodes; index++) {
      NumaNodeSharedResource numaNode =
              numaNodesList.get((currentAssignNode + index) % noOfNumaNodes);
      if (!numaNode.isResourcesAvailable(numRes)) {
        continue;
      }
      // get free gpus
      List<SharedGpuResource> freeGpus = getFreeGpus(numaNode);
      if (freeGpus.size() < gpuHint.getLogicalAllocations().size()) {
        continue;
      }
      // assign all required resource onto this numa node
      numaNode.assignResources(numRes, containerId);
      NumaSharedResourceAllocation numaAllocation
              = new NumaSharedResourceAllocation(numaNode.getNodeId(), numRes);
      SharedGpuResourceAllocation gpuAllocation =
              allocateGpuForContainer(containerId, gpuHint, freeGpus);
      // return this allocation
      currentAssignNode = (currentAssignNode + index + 1) % noOfNumaNodes;
      LOG.info("NUMA Resource Usage after allocate: nodes={}, "
                      + "GPU Resource Usage after allocation: "
                      + "physical={}, logical={}",
              numaNodesList,
              gpuAllocator.getPhysicalIdVsGpuNode(),
              gpuAllocator.getLogicalIdVsGpuNode());
      return new NumaSharedGpuResourceAllocation(numaAllocation, gpuAllocation);
    }

    // we failed this allocation
    LOG.info("Unable to fit all requests in a single NUMA node");
    return null;
  }

  /**
   * Used when no NUMA nodes exist: the GPU allocator decides alone, and the result carries a null
   * NUMA part.
   */
  private NumaSharedResourceAllocation allocateWhenNoNumaNodeInSystem(
      ContainerId containerId, Resource resource,
      Map<String, String> hints) {
    SharedGpuResourceAllocation gpuAllocation = gpuAllocator.allocate(
        containerId, resource, hints);
    if (gpuAllocation == null) {
      LOG.info("GPU cannot be allocated.");
      return null;
    }
    return new NumaSharedGpuResourceAllocation(null, gpuAllocation);
  }

  /**
   * Orders an allocation's GPUs by largest share first, breaking ties by lower physical id, so
   * {5:30, 2:50, 7:30} iterates as 2:50, 5:30, 7:30. Comparing keys on ties stops the TreeSet from
   * treating equal shares on different GPUs as duplicates.
   */
  private Set<Map.Entry<Integer, Integer>> getPhysicalIdVsAllocation(
          SharedGpuResourceAllocation gpuAllocation) {
    // sort all entries by their allocation
    Set<Map.Entry<Integer, Integer>> physicalIdVsAllocation
            = new TreeSet<>((o1, o2) -> {
      // decending order of the allocation, ties broken by physical id
      int cmp = o2.getValue().compareTo(o1.getValue());
      return cmp != 0 ? cmp : o1.getKey().compareTo(o2.getKey());
    });
    // convert logicalId to physical Id
    for (Map.Entry<String, Integer> e :
            gpuAllocation.getLogicalAllocations().entrySet()) {
      physicalIdVsAllocation.add(new AbstractMap.SimpleEntry<>(
              gpuAllocation.getPhysicalId(e.getKey()), e.getValue()));
    }
    return physicalIdVsAllocation;
  }

  /**
   * Allocate NUMA node for GPUs, if we cannot, we just bail out.
   */
  private NumaSharedResourceAllocation allocateNumaNode(ContainerId containerId,
      Resource resource, Set<Map.Entry<Integer, Integer>> physicalIdVsAllocation) {
    NumaSharedResourceAllocation assignedNumaNodeInfo
            = new NumaSharedResourceAllocation();
    Resource req = NumaSharedResourceAllocator.cloneResource(resource);
    for (Map.Entry<Integer, Integer> e : physicalIdVsAllocation) {
      String numaId = gpuId2NumaId.get(e.getKey());
      NumaNodeSharedResource numaNode = numaNodeIdVsResource.get(numaId);
      // Takes whatever part of the request fits on this node and returns the unmet remainder.
      Resource rem = numaNode.assignAvailableResources(req, containerId);
      // resource assigned on this numa-node is current request - remaining
      assignedNumaNodeInfo.addResourceNode(numaNode.getNodeId(),
              NumaSharedResourceAllocator.subtract(req, rem));

      req = rem;
      // A request counts as met only when both memory and vcores have reached zero.
      if (req.getMemorySize() == 0 && req.getVirtualCores() == 0) {
        break;
      }
    }
    // for the remaining numa nodes, pick up them in a round-robin way
    if (!(req.getMemorySize() == 0 && req.getVirtualCores() == 0)) {
      // This pass may draw again from nodes already used by the GPU-ordered loop above.
      for (int index = 0; index < noOfNumaNodes; index++) {
        NumaNodeSharedResource numaNode = numaNodesList.get(
                (currentAssignNode + index) % noOfNumaNodes);
        Resource rem = numaNode.assignAvailableResources(req, containerId);
        assignedNumaNodeInfo.addResourceNode(numaNode.getNodeId(),
                NumaSharedResourceAllocator.subtract(req, rem));

        req = rem;
        if (req.getMemorySize() == 0 && req.getVirtualCores() == 0) {
          currentAssignNode = (currentAssignNode + index + 1) % noOfNumaNodes;
          break;
        }
      }
    }

    // if we still failed to allocate everything
    if (!(req.getMemorySize() == 0 && req.getVirtualCores() == 0)) {
      LOG.info("Not enough resources available in all NUMA nodes to satisfy "
                      + "resource request for {}. Original request={}, "
                      + "unassigned resources={}",
              containerId, resource, req);
      // Frees this container's GPUs and any NUMA shares already taken, so callers that get null
      // have nothing left to undo.
      releaseAllocation(containerId);
      return null;
    }
    return assignedNumaNodeInfo;
  }

  /**
   * Fallback for bound hints or when no single node fits: the GPU allocator picks and reserves
   * GPUs using the original hints, then memory and vcores are placed near them.
   */
  private NumaSharedResourceAllocation allocateResourceGpuFirst(
      ContainerId containerId, Resource resource,
      Map<String, String> hints) {
    SharedGpuResourceAllocation gpuAllocation = gpuAllocator.allocate(
        containerId, resource, hints);
    if (gpuAllocation == null) {
      LOG.info("GPU cannot be allocated.");
      return null;
    }

    Set<Map.Entry<Integer, Integer>> physicalIdVsAllocation
            = getPhysicalIdVsAllocation(gpuAllocation);
    LOG.info("Sorted allocated GPU for {}: {}",
            containerId, physicalIdVsAllocation);

    NumaSharedResourceAllocation assignedNumaNodeInfo =
            allocateNumaNode(containerId, resource, physicalIdVsAllocation);
    if (assignedNumaNodeInfo == null) {
      // allocated gpus were already released
      return null;
    }

    LOG.info("NUMA Resource Usage after allocate: nodes={}, "
                    + "GPU Resource Usage after allocation: "
                    + "physical={}, logical={}",
            numaNodesList,
            gpuAllocator.getPhysicalIdVsGpuNode(),
            gpuAllocator.getLogicalIdVsGpuNode());
    return new NumaSharedGpuResourceAllocation(assignedNumaNodeInfo,
        gpuAllocation);
  }

  /**
   * Allocate NUMA node resources and GPUs for the container.
   */
  @Override
  protected synchronized NumaSharedResourceAllocation allocate(
          ContainerId containerId, Resource resource,
          Map<String, String> hints) {
    // if no numa nodes, defaults to gpu allocator
    if (numaNodesList.isEmpty()) {
      return allocateWhenNoNumaNodeInSystem(containerId, resource, hints);
    }

    // get some allocation request, so later we can try to avoid
    // "BOUND" GPU
    SharedGpuResourceAllocation gpuHint = gpuAllocator.getGpuAllocationHint(
            resource, hints);
    if (gpuHint == null) {
      return null;
    }
    // check if this hint is BOUND
    boolean isGpuBounded = false;
    // A hint is bound when any of its logical ids already has a physical GPU in the logical map;
    // the single-node search is then skipped.
    for (String logicalId : gpuHint.getLogicalAllocations().keySet()) {
      SharedGpuResource gpuRes =
              gpuAllocator.getLogicalIdVsGpuNode().get(logicalId);
      if (gpuRes != null) {
        LOG.info("GPU {} already mapped to logicalId {}. Cannot "
                        + "freely choose NUMA node.",
                gpuRes.getPhysicalId(), gpuRes.getLogicalId());
        isGpuBounded = true;
        break;
      }
    }

    // if all GPU hint is unbounded, we can freely choose the
    // allocation
    // Not GPU bounded, there is no any restriction on how task are assigned
    // Try to only use one NUMA node.
    if (!isGpuBounded) {
      try {
        NumaSharedGpuResourceAllocation allocation =
                allocateForGpuUnBounded(resource, containerId, gpuHint);
        if (allocation != null) {
          return allocation;
        }
      } catch (YarnException e) {
        return null;
      }
    }
    // Reached when the hint is bound or no single NUMA node can hold the whole request.
    return allocateResourceGpuFirst(containerId, resource, hints);
  }

  /**
   * GPU records are released before the NUMA parent's records.
   */
  @Override
  public synchronized void releaseAllocation(
          ContainerId containerId) {
    gpuAllocator.releaseAllocation(containerId);
    super.releaseAllocation(containerId);
  }

  /**
   * GPU state is restored from the container environment before the NUMA parent state.
   */
  @Override
  public synchronized void recoverAllocation(
          ContainerId containerId, Map<String, String> containerEnv) {
    gpuAllocator.recoverAllocation(containerId, containerEnv);
    super.recoverAllocation(containerId, containerEnv);
  }

  /**
   * Writes variables only for combined allocations: null adds nothing, and any other type is
   * logged and skipped; otherwise the parent writes its part first and the GPU allocator adds its
   * own.
   */
  @Override
  protected void setEnvironment(
      Map<String, String> env, NumaSharedResourceAllocation allocation) {
    if (allocation == null) {
      return;
    }
    if (!(allocation instanceof NumaSharedGpuResourceAllocation)) {
      LOG.error("Expecting NumaGpuResourceAllocation");
      return;
    }
    super.setEnvironment(env, allocation);
    gpuAllocator.setEnvironment(env,
            ((NumaSharedGpuResourceAllocation) allocation).
                    getGpuResourceAllocation());
  }
}
