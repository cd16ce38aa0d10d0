package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;

/**
 * The configured availability zones and the number of DataNodes in each. Before init it knows no
 * AZ.
 */
public final class AZExpressionManager {
  /** Comma-separated AZ names, with or without the leading #. */
  public static final String DFS_NAMENODE_AZ_LIST_KEY = "dfs.namenode.az.list";

  private static final AZExpressionManager INSTANCE = new AZExpressionManager();

  /**
   * Null until init; getAZDnCount then returns 0 for every AZ.
   */
  private NetworkTopology topology;
  private Configuration conf;
  private Map<String, Integer> dnCount = new HashMap<>();
  /**
   * Starts stale, so the first read after init counts the DataNodes.
   */
  private boolean dnCountStale = true;

  private AZExpressionManager() {
  }

  public static AZExpressionManager getInstance() {
    return INSTANCE;
  }

  public synchronized void init(NetworkTopology topology, Configuration conf) {
    this.topology = topology;
    this.conf = conf;
    // A new topology invalidates the counts; they are rebuilt on the next read.
    this.dnCountStale = true;
  }

  /**
   * @return the configured AZ names without #, in a new list the caller may change
   */
  public synchronized List<String> getAZlist() {
    List<String> azs = new ArrayList<>();
    if (conf != null) {
      // The configuration is read on every call, so the list follows its current value.
      for (String az : conf.getTrimmedStrings(DFS_NAMENODE_AZ_LIST_KEY)) {
        // "#az1" and "az1" both become "az1".
        azs.add(az.startsWith("#") ? az.substring(1) : az);
      }
    }
    return azs;
  }

  /**
   * The topology changes: the per-AZ DataNode counts are counted again on the next read.
   */
  public synchronized void updateAZDnCount() {
    dnCountStale = true;
  }

  /**
   * @param az AZ name without #
   * @return the number of DataNodes in the AZ
   */
  public synchronized int getAZDnCount(String az) {
    if (topology == null) {
      return 0;
    }
    if (dnCountStale) {
      // A fresh map, so AZs no longer in the topology drop out of the counts.
      dnCount = new HashMap<>();
      for (Node leaf : topology.getLeaves(NodeBase.ROOT)) {
        // Each leaf counts once under its AZ path without the first character.
        dnCount.merge(DFSNetworkTopologyWithAZ.getAZPath(leaf).substring(1), 1, Integer::sum);
      }
      dnCountStale = false;
    }
    // An unknown AZ, or one without DataNodes, gives 0.
    return dnCount.getOrDefault(az, 0);
  }
}
