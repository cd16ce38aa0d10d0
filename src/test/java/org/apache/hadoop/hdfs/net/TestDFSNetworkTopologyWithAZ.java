/*
 * Checks the AZ-aware topology inside a MiniDFSCluster and as a standalone instance. Network
 * locations have the form /#az/rack, and a location whose first level lacks '#' is refused. setAZ
 * narrows the topology to one AZ, so rack and leaf counts, random choice and contains see only
 * that AZ; setAZ(null) restores the whole view. Each test resets the view in finally because the
 * narrowing stays on the topology object. Per-AZ health and statistics are keyed by the AZ name
 * without '#'.
 */
package org.apache.hadoop.hdfs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZHealthMonitor.AZHealthState;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.junit.Test;

/**
 * The AZ topology on a NameNode started with dfs.net.topology.impl, and on its own.
 */
public class TestDFSNetworkTopologyWithAZ {

  /**
   * Only the topology class is changed; the cluster and getInstance both use this configuration.
   */
  private static Configuration conf() {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_NET_TOPOLOGY_IMPL_KEY, DFSNetworkTopologyWithAZ.class.getName());
    return conf;
  }

  @Test
  public void testNameNodeWithAZs() throws Exception {
    // Three DataNodes: two racks in az1 and one in az2.
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf()).numDataNodes(3)
        .racks(new String[] {"/#az1/r1", "/#az1/r2", "/#az2/r1"}).build();
    try {
      cluster.waitActive();
      DFSNetworkTopologyWithAZ topology = (DFSNetworkTopologyWithAZ) cluster.getNamesystem()
          .getBlockManager().getDatanodeManager().getNetworkTopology();
      // getAZList keeps the '#' prefix, while the stats and health maps use "az1" and "az2".
      assertEquals(new TreeSet<>(Arrays.asList("#az1", "#az2")), new TreeSet<>(topology.getAZList()));
      assertEquals(new TreeSet<>(Arrays.asList("az1", "az2")), topology.getAzStats().keySet());
      assertEquals(AZHealthState.HEALTHY, topology.getAZHealthState().get("az1").getLeft());

      DFSTestUtil.createFile(cluster.getFileSystem(), new Path("/f"), 1024, (short) 3, 0L);
      DFSTestUtil.waitReplication(cluster.getFileSystem(), new Path("/f"), (short) 3);
      // All three nodes hold a replica, spanning both AZs.
      assertEquals(3, cluster.getFileSystem().getFileBlockLocations(new Path("/f"), 0, 1)[0].getHosts().length);

      // Narrowed to /#az1, only r1 and r2 of az1 count, giving 2 racks and 2 leaves.
      // chooseRandom("") picks within az1, and a rack scope inside az1 still resolves to that
      // rack.
      topology.setAZ("/#az1");
      try {
        assertEquals(2, topology.getNumOfRacks());
        assertEquals(2, topology.getNumOfLeaves());
        for (int i = 0; i < 10; i++) {
          assertTrue(topology.chooseRandom("").getNetworkLocation().startsWith("/#az1/"));
          assertEquals("/#az1/r2", topology.chooseRandom("/#az1/r2").getNetworkLocation());
        }
      } finally {
        // Restores the full view before the cluster shuts down.
        topology.setAZ(null);
      }
      // With the full view restored, all 3 DataNodes count again.
      assertEquals(3, topology.getNumOfLeaves());
    } finally {
      cluster.shutdown();
    }
  }

  @Test
  public void testLocationsHealthAndRackCount() {
    // Standalone instance built from the same configuration, with no cluster.
    DFSNetworkTopologyWithAZ topology = (DFSNetworkTopologyWithAZ) DFSNetworkTopology.getInstance(conf());
    try {
      // "/az1/r1" lacks the '#' prefix, so add throws InvalidTopologyException.
      topology.add(DFSTestUtil.getDatanodeDescriptor("1.1.1.1", "/az1/r1"));
      fail("an AZ must start with #");
    } catch (NetworkTopology.InvalidTopologyException expected) {
      // refused
    }

    DatanodeDescriptor a = DFSTestUtil.getDatanodeDescriptor("1.1.1.2", "/#az1/r1");
    DatanodeDescriptor b = DFSTestUtil.getDatanodeDescriptor("1.1.1.3", "/#az1/r2");
    DatanodeDescriptor c = DFSTestUtil.getDatanodeDescriptor("1.1.1.4", "/#az2/r1");
    // Decommissioned before being added, so az2's only node is decommissioned. az2 then reports
    // UNHEALTHY and lists that node under "DECOMMISSIONED".
    c.setDecommissioned();
    topology.add(a);
    topology.add(b);
    topology.add(c);
    Map<String, Pair<AZHealthState, String>> health = topology.getAZHealthState();
    assertEquals(AZHealthState.HEALTHY, health.get("az1").getLeft());
    assertEquals(AZHealthState.UNHEALTHY, health.get("az2").getLeft());
    assertEquals(new TreeSet<>(Arrays.asList(c.getName())),
        topology.getAZHealthStateInfo().get("az2").get("DECOMMISSIONED"));

    topology.setAZ("/#az1");
    try {
      assertEquals(2, topology.getNumOfRacks());
      // Removing and re-adding b while narrowed moves the rack count 2 → 1 → 2.
      topology.remove(b);
      assertEquals(1, topology.getNumOfRacks());
      topology.add(b);
      assertEquals(2, topology.getNumOfRacks());
      assertTrue(topology.contains(a));
      // The cast selects the Node overload of contains; c lies in az2, outside the narrowed view.
      assertTrue(!topology.contains((Node) c));
    } finally {
      topology.setAZ(null);
    }
  }
}
