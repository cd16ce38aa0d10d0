package org.apache.hadoop.hdfs;

import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyDefault;

/**
 * Configuration keys of the project's HDFS plug-ins.
 */
public final class HdfsPluginConfigKeys {
  /**
   * Holder of constants, never instantiated; keys are grouped by feature in nested classes.
   */
  private HdfsPluginConfigKeys() {
  }

  /**
   * Rack-group placement (BlockPlacementPolicyWithRackGroup, NetworkTopologyWithRackGroup).
   */
  public static final class RackGroup {
    /** Policy each group step and the rest of the cluster are delegated to. */
    public static final Class<? extends BlockPlacementPolicy> DFS_RACKGROUP_NEXTPOLICY_DEFAULT =
        BlockPlacementPolicyDefault.class;

    /** Comma-separated rack groups that each must hold a replica. */
    public static final String DFS_RACKGROUP_MANDATORY_KEY = "dfs.rackgroup.mandatory";

    private RackGroup() {
    }
  }
}
