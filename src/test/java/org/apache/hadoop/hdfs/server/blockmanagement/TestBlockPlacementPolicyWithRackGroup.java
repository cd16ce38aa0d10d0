/*
 * Runs a four-node MiniDFSCluster whose network locations start with a rack group, with g1 and g2
 * mandatory, and checks the rack-group placement policy. A 3-replica file spreads over all three
 * groups and keeps g1 after being cut to 2 replicas. chooseTarget, called directly, fills the
 * missing mandatory group and never returns a node twice. A write fails once every node in the
 * mandatory groups is dead. Nodes are killed in sequence, so each later step depends on which
 * DataNodes are still alive.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.HdfsPluginConfigKeys;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.Test;

/**
 * Rack-group placement on a NameNode started with the policy and topology keys.
 */
public class TestBlockPlacementPolicyWithRackGroup {

  /**
   * Collects the rack-group name of each replica's topology path for the first block into a sorted
   * set. One replica in each group gives [g1, g2, g3].
   */
  private static Set<String> groups(DistributedFileSystem fs, Path file) throws IOException {
    Set<String> groups = new TreeSet<>();
    for (BlockLocation location : fs.getFileBlockLocations(file, 0, 1)) {
      for (String path : location.getTopologyPaths()) {
        groups.add(NetworkTopologyWithRackGroup.getRackGroupName(path));
      }
    }
    return groups;
  }

  /**
   * Stops the first DataNode on the given rack and marks it dead in the NameNode at once, without
   * waiting for heartbeat expiry. Fails the test if no node is on that rack.
   */
  private static void kill(MiniDFSCluster cluster, String rack) throws IOException {
    for (DataNode dn : cluster.getDataNodes()) {
      DatanodeDescriptor d = cluster.getNamesystem().getBlockManager().getDatanodeManager()
          .getDatanode(dn.getDatanodeId());
      if (d.getNetworkLocation().equals(rack)) {
        cluster.stopDataNode(dn.getDatanodeId().getXferAddr());
        cluster.setDataNodeDead(d);
        return;
      }
    }
    fail("no DataNode on " + rack);
  }

  @Test
  public void testReplicaPerGroupAndMandatoryGroup() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY, BlockPlacementPolicyWithRackGroup.class.getName());
    conf.set(CommonConfigurationKeysPublic.NET_TOPOLOGY_IMPL_KEY, NetworkTopologyWithRackGroup.class.getName());
    // Turns off the DFS topology so the class set under NET_TOPOLOGY_IMPL_KEY is the one in use.
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    conf.set(HdfsPluginConfigKeys.RackGroup.DFS_RACKGROUP_MANDATORY_KEY, "g1,g2");
    // A 1 s redundancy interval lets the excess replica go within the 30 s wait after
    // setReplication.
    conf.setInt(DFSConfigKeys.DFS_NAMENODE_REDUNDANCY_INTERVAL_SECONDS_KEY, 1);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(4)
        .racks(new String[] {"/g1/r1", "/g2/r1", "/g2/r2", "/g3/r1"}).build();
    try {
      cluster.waitActive();
      DistributedFileSystem fs = cluster.getFileSystem();
      Path file = new Path("/f");
      DFSTestUtil.createFile(fs, file, 1024, (short) 3, 0L);
      DFSTestUtil.waitReplication(fs, file, (short) 3);
      // Three replicas across three groups means one replica per group.
      assertEquals(new TreeSet<>(Arrays.asList("g1", "g2", "g3")), groups(fs, file));

      fs.setReplication(file, (short) 2);
      GenericTestUtils.waitFor(() -> {
        try {
          return fs.getFileBlockLocations(file, 0, 1)[0].getHosts().length == 2;
        } catch (IOException e) {
          return false;
        }
      }, 100, 30000);
      // After the cut to 2 replicas, the replica in mandatory g1 is the one kept.
      assertTrue(groups(fs, file).contains("g1"));

      // Two replicas in mandatory g2 and none in mandatory g1: the new replica goes to g1.
      BlockManager bm = cluster.getNamesystem().getBlockManager();
      // Storages of both live g2 nodes, passed below as replicas already chosen.
      List<DatanodeStorageInfo> inG2 = new ArrayList<>();
      for (DatanodeDescriptor d : bm.getDatanodeManager().getDatanodeListForReport(
          org.apache.hadoop.hdfs.protocol.HdfsConstants.DatanodeReportType.LIVE)) {
        if (d.getNetworkLocation().startsWith("/g2/")) {
          inG2.add(d.getStorageInfos()[0]);
        }
      }
      // Asks for 1 more target with both g2 replicas as chosen, no excluded nodes and a block size
      // of 1024.
      DatanodeStorageInfo[] toG1 = bm.getBlockPlacementPolicy().chooseTarget("/x", 1, null, inG2, false,
          new HashSet<Node>(), 1024, bm.getStoragePolicySuite().getDefaultPolicy(), null);
      assertEquals("/g1/r1", toG1[0].getDatanodeDescriptor().getNetworkLocation());

      // Three one-node groups: with a replica in g2, asking three targets gives the two other
      // nodes once each.
      kill(cluster, "/g2/r2");
      // After /g2/r2 is gone, the live nodes are /g1/r1, /g2/r1 and /g3/r1, one per group.
      DatanodeDescriptor g2 = null;
      for (DatanodeDescriptor d : bm.getDatanodeManager().getDatanodeListForReport(
          org.apache.hadoop.hdfs.protocol.HdfsConstants.DatanodeReportType.LIVE)) {
        if (d.getNetworkLocation().equals("/g2/r1")) {
          g2 = d;
        }
      }
      // Asks for three targets with g2's replica as chosen. Only two other live nodes exist, so
      // the loop checks that none repeats and none is g2, and two come back.
      DatanodeStorageInfo[] targets = bm.getBlockPlacementPolicy().chooseTarget("/x", 3, null,
          Collections.singletonList(g2.getStorageInfos()[0]), false, new HashSet<Node>(), 1024,
          bm.getStoragePolicySuite().getDefaultPolicy(), null);
      Set<DatanodeDescriptor> distinct = new HashSet<>();
      for (DatanodeStorageInfo t : targets) {
        assertTrue(Arrays.toString(targets), distinct.add(t.getDatanodeDescriptor()));
        assertTrue(t.getDatanodeDescriptor() != g2);
      }
      assertEquals(2, distinct.size());

      // Leaves only /g3/r1, which belongs to no mandatory group.
      kill(cluster, "/g1/r1");
      kill(cluster, "/g2/r1");
      try {
        // Even a single-replica write must fail with an IOException.
        DFSTestUtil.createFile(fs, new Path("/g"), 1024, (short) 1, 0L);
        fail("no DataNode in the mandatory groups: the write must fail");
      } catch (IOException expected) {
        // could only be written to 0 nodes
      }
    } finally {
      cluster.shutdown();
    }
  }
}
