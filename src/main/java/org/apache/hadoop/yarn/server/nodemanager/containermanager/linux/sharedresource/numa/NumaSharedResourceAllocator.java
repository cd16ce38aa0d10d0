/*
 * init builds the NUMA node list, either from per-node configuration keys or by parsing numactl
 * --hardware output, and resets the round-robin position. Container shares live on the
 * NumaNodeSharedResource objects. releaseAllocation asks every node to drop a container.
 * setEnvironment writes NUMA_ALLOCATION_INFO, the memory and CPU bind lists and the numactl path.
 * recoverAllocation parses that same NUMA_ALLOCATION_INFO format back into node shares. Subclasses
 * decide placement using numaNodesList, numaNodeIdVsResource and currentAssignNode.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.numa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Shell;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceAllocator;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the NUMA nodes of this machine, from configuration or from numactl, and writes a
 * container's NUMA shares into its environment; subclasses decide where a container goes.
 */
public abstract class NumaSharedResourceAllocator
    extends SharedResourceAllocator<NumaSharedResourceAllocation> {

  private static final Logger LOG = LoggerFactory.getLogger(NumaSharedResourceAllocator.class);

  private static final String NUMA_PREFIX = "yarn.nodemanager.numa-awareness.";
  /**
   * These match trimmed numactl lines of the form "node 0 cpus: 0 1 2 3" and "node 0 size: 32768
   * MB".
   */
  private static final Pattern NODE_CPUS = Pattern.compile("node (\\d+) cpus:(.*)");
  private static final Pattern NODE_SIZE = Pattern.compile("node (\\d+) size: (\\d+) MB");

  /**
   * Holds the same node objects as numaNodeIdVsResource, in the string order of the TreeMap built
   * in init, so "10" sorts before "2". init replaces both collections together.
   */
  protected List<NumaNodeSharedResource> numaNodesList = new ArrayList<>();
  protected Map<String, NumaNodeSharedResource> numaNodeIdVsResource = new HashMap<>();
  /**
   * Equals numaNodesList.size() after init.
   */
  protected int noOfNumaNodes;
  /** Where the next round-robin search over the nodes starts. */
  protected int currentAssignNode;
  private String numactlCmd;

  public static Resource cloneResource(Resource resource) {
    return Resource.newInstance(resource.getMemorySize(), resource.getVirtualCores());
  }

  /** Memory and vcores of a minus those of b. */
  public static Resource subtract(Resource a, Resource b) {
    return Resource.newInstance(a.getMemorySize() - b.getMemorySize(),
        a.getVirtualCores() - b.getVirtualCores());
  }

  /**
   * Nodes from yarn.nodemanager.numa-awareness.node-ids with their .memory (MB) and .cpus, or
   * with read-topology=true from "numactl --hardware".
   */
  @Override
  public void init(Configuration conf) throws YarnException {
    // The numactl path is read first because readTopology runs it and setEnvironment publishes it.
    numactlCmd = conf.get(YarnConfiguration.NM_NUMA_AWARENESS_NUMACTL_CMD,
        YarnConfiguration.DEFAULT_NM_NUMA_AWARENESS_NUMACTL_CMD);
    // read-topology picks one source only; configured nodes and discovered nodes are never merged.
    Map<String, long[]> nodes = conf.getBoolean(YarnConfiguration.NM_NUMA_AWARENESS_READ_TOPOLOGY,
        YarnConfiguration.DEFAULT_NM_NUMA_AWARENESS_READ_TOPOLOGY)
        ? readTopology() : readConfiguration(conf);
    // These are new collections, so a repeated init drops every earlier node together with all
    // container shares held on them.
    numaNodesList = new ArrayList<>();
    numaNodeIdVsResource = new HashMap<>();
    for (Map.Entry<String, long[]> e : nodes.entrySet()) {
      NumaNodeSharedResource node =
          new NumaNodeSharedResource(e.getKey(), e.getValue()[0], (int) e.getValue()[1]);
      numaNodesList.add(node);
      numaNodeIdVsResource.put(e.getKey(), node);
    }
    noOfNumaNodes = numaNodesList.size();
    currentAssignNode = 0;
    LOG.info("NUMA nodes: {}", numaNodesList);
  }

  private Map<String, long[]> readConfiguration(Configuration conf) throws YarnException {
    Map<String, long[]> nodes = new TreeMap<>();
    for (String nodeId : conf.getTrimmedStringCollection(YarnConfiguration.NM_NUMA_AWARENESS_NODE_IDS)) {
      // -1 marks a missing key, so a listed node id lacking either .memory or .cpus fails init,
      // while zero is accepted.
      long memory = conf.getLong(NUMA_PREFIX + nodeId + ".memory", -1);
      int cpus = conf.getInt(NUMA_PREFIX + nodeId + ".cpus", -1);
      if (memory < 0 || cpus < 0) {
        throw new YarnException("NUMA node " + nodeId + " needs " + NUMA_PREFIX + nodeId
            + ".memory and .cpus");
      }
      nodes.put(nodeId, new long[] {memory, cpus});
    }
    return nodes;
  }

  /**
   * Whichever of a node's two lines comes first creates its array. A node with only a cpus line
   * keeps memory 0, and one with only a size line keeps 0 vcores.
   */
  private Map<String, long[]> readTopology() throws YarnException {
    String output;
    try {
      // Shell.execCommand also throws an IOException on a non-zero exit code, and that becomes a
      // YarnException here.
      output = Shell.execCommand(numactlCmd, "--hardware");
    } catch (IOException e) {
      throw new YarnException("Unable to run " + numactlCmd + " --hardware", e);
    }
    Map<String, long[]> nodes = new TreeMap<>();
    for (String line : output.split("\n")) {
      Matcher cpus = NODE_CPUS.matcher(line.trim());
      Matcher size = NODE_SIZE.matcher(line.trim());
      if (cpus.matches()) {
        String list = cpus.group(2).trim();
        // The vcore count is the number of whitespace-separated CPU ids, so "node 1 cpus: 8 9 10
        // 11" gives 4; an empty list gives 0.
        nodes.computeIfAbsent(cpus.group(1), k -> new long[2])[1] =
            list.isEmpty() ? 0 : list.split("\\s+").length;
      } else if (size.matches()) {
        nodes.computeIfAbsent(size.group(1), k -> new long[2])[0] = Long.parseLong(size.group(2));
      }
    }
    return nodes;
  }

  @Override
  protected void releaseAllocation(ContainerId containerId) {
    // Every node is asked because one container can hold shares on several nodes.
    for (NumaNodeSharedResource node : numaNodesList) {
      node.releaseResources(containerId);
    }
  }

  /** Takes back the shares that NUMA_ALLOCATION_INFO ("node=memory:vcores,...") names. */
  @Override
  protected void recoverAllocation(ContainerId containerId, Map<String, String> environment) {
    String info = environment.get(SharedResourceConstants.NUMA_ALLOCATION_INFO);
    if (info == null || info.isEmpty()) {
      return;
    }
    for (String entry : info.split(",")) {
      // Splitting on '=' or ':' turns "0=2048:2" into [0, 2048, 2]. A node id unknown after
      // restart is skipped with a warning, and its share is not restored.
      String[] nodeAndShare = entry.split("[=:]");
      NumaNodeSharedResource node = numaNodeIdVsResource.get(nodeAndShare[0]);
      if (node == null) {
        LOG.warn("Unable to find NUMA node {} while recovering {}", nodeAndShare[0], containerId);
        continue;
      }
      // assignResources adds up, so two entries naming the same node are summed.
      node.assignResources(Resource.newInstance(Long.parseLong(nodeAndShare[1]),
          Integer.parseInt(nodeAndShare[2])), containerId);
    }
    LOG.info("NUMA Resource Usage after recover: {}", numaNodesList);
  }

  @Override
  protected void setEnvironment(Map<String, String> environment,
      NumaSharedResourceAllocation allocation) {
    Map<String, Resource> shares = allocation.getNodeIdVsResource();
    // An allocation with no node leaves the environment untouched, so none of the four NUMA
    // variables is set.
    if (shares.isEmpty()) {
      return;
    }
    List<String> info = new ArrayList<>();
    List<String> memoryNodes = new ArrayList<>();
    List<String> cpuNodes = new ArrayList<>();
    // Entries come in the allocation's TreeMap order. For example, shares 0=1024:0 and 1=0:2 give
    // info "0=1024:0,1=0:2", memory bind "0" and CPU bind "1".
    for (Map.Entry<String, Resource> e : shares.entrySet()) {
      info.add(e.getKey() + "=" + e.getValue().getMemorySize() + ":"
          + e.getValue().getVirtualCores());
      if (e.getValue().getMemorySize() > 0) {
        memoryNodes.add(e.getKey());
      }
      if (e.getValue().getVirtualCores() > 0) {
        cpuNodes.add(e.getKey());
      }
    }
    environment.put(SharedResourceConstants.NUMA_ALLOCATION_INFO, String.join(",", info));
    environment.put(SharedResourceConstants.NUMA_MEMORY_BIND, String.join(",", memoryNodes));
    environment.put(SharedResourceConstants.NUMA_CPU_BIND, String.join(",", cpuNodes));
    environment.put(SharedResourceConstants.NUMA_CMD_PATH, numactlCmd);
  }
}
