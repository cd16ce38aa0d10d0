package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;

/**
 * Health of the availability zones: an AZ is healthy while enough of its DataNodes are in
 * service. Before init it sees no DataNode.
 */
public final class AZHealthMonitor {
  /**
   * Share of an AZ's DataNodes that must be in service for the AZ to be healthy. Unset, one
   * in-service DataNode suffices.
   */
  public static final String DFS_NAMENODE_AZ_HEALTH_THRESHOLD_KEY = "dfs.namenode.az.health.threshold";

  /** Health of an AZ. */
  public enum AZHealthState {
    HEALTHY, UNHEALTHY
  }

  /**
   * Single shared instance. Until init it has no topology and no conf, so every count is 0 and
   * every threshold is 1.
   */
  private static final AZHealthMonitor INSTANCE = new AZHealthMonitor();

  private NetworkTopology topology;
  private Configuration conf;

  private AZHealthMonitor() {
  }

  public static AZHealthMonitor getInstance() {
    return INSTANCE;
  }

  public synchronized void init(NetworkTopology topology, Configuration conf) {
    this.topology = topology;
    this.conf = conf;
  }

  private static String withHash(String az) {
    return az.startsWith("#") ? az : "#" + az;
  }

  /**
   * @param azWithHash AZ name with its #
   * @param changed a DataNode just added to the topology, counted although not yet alive; or null
   * @return the AZ's in-service DataNodes
   */
  public synchronized int getInServiceDnCount(String azWithHash, Node changed) {
    int count = 0;
    if (topology != null) {
      // withHash lets callers pass the AZ with or without its #; both reach the same subtree
      // "/#az".
      for (Node leaf : topology.getLeaves("/" + withHash(azWithHash))) {
        DatanodeDescriptor dn = (DatanodeDescriptor) leaf;
        // A DataNode just added to the topology may not be alive yet. Passing it as changed counts
        // it anyway, as long as it is in service.
        if (dn.isInService() && (dn.isAlive() || dn == changed)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * @param az AZ name without #
   * @param live in-service DataNodes of the AZ
   * @return the in-service DataNodes the AZ needs to be healthy
   */
  public synchronized double getAZHealthThreshold(String az, int live) {
    // Key unset gives a threshold of 1, so one in-service DataNode makes the AZ healthy.
    if (conf == null || conf.get(DFS_NAMENODE_AZ_HEALTH_THRESHOLD_KEY) == null) {
      return 1;
    }
    // The share times the AZ's DataNode count from AZExpressionManager. Example: 0.5 with 10
    // DataNodes gives 5.0.
    return conf.getDouble(DFS_NAMENODE_AZ_HEALTH_THRESHOLD_KEY, 0)
        * AZExpressionManager.getInstance().getAZDnCount(az);
  }

  public AZHealthState getAZHealth(String az, int live, AZHealthState current) {
    // live > 0 keeps an AZ with no in-service DataNode unhealthy even when the threshold works out
    // to 0.
    return live > 0 && live >= getAZHealthThreshold(az, live)
        ? AZHealthState.HEALTHY : AZHealthState.UNHEALTHY;
  }

  /**
   * @param az AZ name with or without #
   * @return admin state -> names of the AZ's DataNodes in it
   */
  public synchronized Map<String, Set<String>> getAllDNServiceState(String az) {
    Map<String, Set<String>> states = new HashMap<>();
    if (topology != null) {
      for (Node leaf : topology.getLeaves("/" + withHash(az))) {
        DatanodeDescriptor dn = (DatanodeDescriptor) leaf;
        states.computeIfAbsent(dn.getAdminState().name(), k -> new TreeSet<>()).add(dn.getName());
      }
    }
    return states;
  }
}
