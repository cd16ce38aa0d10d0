package org.apache.hadoop.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsPluginConfigKeys;

/**
 * Network topology whose locations are /<rack group>/<rack>. Besides the whole cluster it keeps
 * one topology of the mandatory rack groups (dfs.rackgroup.mandatory) and one of the others.
 */
public class NetworkTopologyWithRackGroup extends NetworkTopology implements Configurable {
  private Configuration conf;
  /**
   * Empty until setConf, so before it every DataNode goes to the non-mandatory topology.
   */
  private List<String> mandatoryGroups = Collections.emptyList();
  private final NetworkTopology mandatoryTopology = new NetworkTopology();
  private final NetworkTopology nonMandatoryTopology = new NetworkTopology();

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
    // Names are trimmed. An unset key leaves no mandatory group.
    mandatoryGroups = Collections.unmodifiableList(Arrays.asList(
        conf.getTrimmedStrings(HdfsPluginConfigKeys.RackGroup.DFS_RACKGROUP_MANDATORY_KEY)));
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  /**
   * The rack group of a location: /g1/r1 gives g1.
   */
  public static String getRackGroupName(String location) {
    // "/g1/r1" splits into "", "g1" and "r1", and index 1 is the group. The location needs at
    // least one level below the root.
    return NodeBase.normalize(location).split(NodeBase.PATH_SEPARATOR_STR)[1];
  }

  private NetworkTopology groupTopology(Node node) {
    return mandatoryGroups.contains(getRackGroupName(node.getNetworkLocation()))
        ? mandatoryTopology : nonMandatoryTopology;
  }

  /**
   * Adds the node to its group's topology first and to the whole cluster last, so that the node's
   * parent is the whole cluster's rack.
   */
  @Override
  public void add(Node node) {
    // Only leaves go into a group topology; inner nodes go only into the whole cluster.
    if (node != null && !(node instanceof InnerNode)) {
      groupTopology(node).add(node);
    }
    super.add(node);
  }

  @Override
  public void remove(Node node) {
    if (node != null && !(node instanceof InnerNode)) {
      // Mirrors add: the leaf leaves its group topology before the whole cluster.
      groupTopology(node).remove(node);
    }
    super.remove(node);
  }

  public List<String> getMandatoryGroup() {
    return mandatoryGroups;
  }

  /**
   * The rack groups outside the mandatory ones that hold DataNodes.
   */
  public List<String> getNonMandatoryGroup() {
    Set<String> groups = new LinkedHashSet<>();
    // The set drops the repeats from DataNodes sharing a group and keeps the order in which groups
    // are first met.
    for (Node leaf : nonMandatoryTopology.getLeaves(NodeBase.ROOT)) {
      groups.add(getRackGroupName(leaf.getNetworkLocation()));
    }
    return new ArrayList<>(groups);
  }

  public NetworkTopology getMandatoryTopology() {
    return mandatoryTopology;
  }

  public NetworkTopology getNonMandatoryTopology() {
    return nonMandatoryTopology;
  }
}
