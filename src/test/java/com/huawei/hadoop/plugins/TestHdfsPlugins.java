/*
 * Tests the three HDFS plug-ins: DoCheckpointPlugin, which checkpoints when a flag file appears;
 * DeleteUnusedBlockpoolPlugin, which marks, restores and deletes block pool directories; and
 * RefreshNameNodesPlugin, which follows changes to the nameservice mapping. They are either loaded
 * through HdfsPlugins from the NameNode and DataNode plug-in keys, or started by hand on a cluster
 * node, with work called directly. Between calls, the hdfs-site.xml they read is rewritten through
 * SiteFiles. Each test builds its own cluster into the cluster field, which tearDown shuts down if
 * it is set, and tmp is a fresh directory per test. newestImage and checkpointOnFlag let the HA
 * test compare image transaction ids before and after a flagged checkpoint.
 */
package com.huawei.hadoop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.SiteFiles;
import com.huawei.hadoop.plugins.datanode.DeleteUnusedBlockpoolPlugin;
import com.huawei.hadoop.plugins.datanode.RefreshNameNodesPlugin;
import com.huawei.hadoop.plugins.namenode.DoCheckpointPlugin;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.namenode.ha.HATestUtil;
import org.apache.hadoop.net.ServerSocketUtil;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The NameNode and DataNode plug-ins, loaded through HdfsPlugins or started with a node of a
 * MiniDFSCluster, with the site files they read on the class path.
 */
public class TestHdfsPlugins {
  private MiniDFSCluster cluster;
  private SiteFiles site;
  private File tmp;

  @Before
  public void setUp() throws Exception {
    site = new SiteFiles();
    tmp = Files.createTempDirectory("plugins").toFile();
  }

  @After
  public void tearDown() {
    if (cluster != null) {
      cluster.shutdown();
    }
    site.close();
  }

  @Test
  public void testHostStartsPluginsAndBlockPoolsAreMarkedRestoredAndDeleted() throws Exception {
    File flag = new File(tmp, "checkpoint.flag");
    // The flag exists before the cluster starts, so its later absence shows that the NameNode's
    // plug-in host started DoCheckpointPlugin.
    assertTrue(flag.createNewFile());
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_NAMENODE_PLUGINS_KEY, HdfsPlugins.class.getName());
    conf.set(DFSConfigKeys.DFS_DATANODE_PLUGINS_KEY, HdfsPlugins.class.getName());
    conf.set(DoCheckpointPlugin.DFS_DO_CHECKPOINT_FLAG_FILE_KEY, flag.getPath());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    assertFalse("DoCheckpointPlugin started by the NameNode clears the flag", flag.exists());

    DataNode dn = cluster.getDataNodes().get(0);
    String bpid = cluster.getNamesystem().getBlockPoolId();
    // This is the current directory of the data dir that the site file names later.
    File current = new File(tmp, "data/current");
    long now = System.currentTimeMillis();
    // BP-x is an unknown pool; this cluster's pool was marked 1 s ago; BP-y carries a very old
    // mark; BP-z was marked just now; other is not a pool.
    String[] before = {"BP-x", bpid + "_tobedelete_" + (now - 1000), "BP-y_tobedelete_1000",
        "BP-z_tobedelete_" + now, "other"};
    for (String d : before) {
      assertTrue(new File(current, d).mkdirs());
    }
    DeleteUnusedBlockpoolPlugin plugin = new DeleteUnusedBlockpoolPlugin();
    plugin.start(dn);
    try {
      // Two internal nameservices but one pool: nothing is touched.
      site.write("hdfs-site.xml", "dfs.internal.nameservices", "ns1,ns2",
          DFSConfigKeys.DFS_DATANODE_DATA_DIR_KEY, new File(tmp, "data").toURI().toString());
      plugin.work();
      // The directory listing must be exactly as it was created.
      assertEquals(new TreeSet<>(Arrays.asList(before)), new TreeSet<>(Arrays.asList(current.list())));

      site.write("hdfs-site.xml", "dfs.internal.nameservices", "ns1",
          DFSConfigKeys.DFS_DATANODE_DATA_DIR_KEY, new File(tmp, "data").toURI().toString());
      plugin.work();
    } finally {
      plugin.stop();
    }
    // Expected: the marked own pool is restored to its plain name, BP-y's old mark is deleted,
    // BP-z's fresh mark and other are kept, and BP-x gains a _tobedelete_ suffix. That makes 4
    // entries.
    TreeSet<String> after = new TreeSet<>(Arrays.asList(current.list()));
    assertEquals(after.toString(), 4, after.size());
    assertTrue(after.toString(), after.contains(bpid));
    assertTrue(after.toString(), after.contains("BP-z_tobedelete_" + now));
    assertTrue(after.toString(), after.contains("other"));
    assertTrue(after.toString(), after.stream().anyMatch(d -> d.startsWith("BP-x_tobedelete_")));
  }

  @Test
  public void testDataNodeFollowsChangedMapping() throws Exception {
    // Two federated nameservices, so the single DataNode starts with two block pool services.
    cluster = new MiniDFSCluster.Builder(new HdfsConfiguration())
        .nnTopology(MiniDFSNNTopology.simpleFederatedTopology(2)).numDataNodes(1).build();
    cluster.waitActive();
    DataNode dn = cluster.getDataNodes().get(0);
    assertEquals(2, dn.getBpOsCount());
    Configuration dnConf = cluster.getConfiguration(0);
    String ns = dnConf.getTrimmedStrings(DFSConfigKeys.DFS_NAMESERVICES)[0];
    String address = dnConf.get(DFSConfigKeys.DFS_NAMENODE_RPC_ADDRESS_KEY + "." + ns);

    RefreshNameNodesPlugin plugin = new RefreshNameNodesPlugin();
    plugin.start(dn);
    try {
      // The site lists only the first nameservice, so a refresh would drop the DataNode to one
      // block pool service.
      site.write("hdfs-site.xml", DFSConfigKeys.DFS_NAMESERVICES, ns,
          DFSConfigKeys.DFS_NAMENODE_RPC_ADDRESS_KEY + "." + ns, address,
          "dfs.nameservices.mappings", "m1");
      // The first work only records the mapping m1.
      plugin.work();
      assertEquals("no refresh on the first read", 2, dn.getBpOsCount());
      plugin.work();
      assertEquals("no refresh for an unchanged mapping", 2, dn.getBpOsCount());

      site.write("hdfs-site.xml", DFSConfigKeys.DFS_NAMESERVICES, ns,
          DFSConfigKeys.DFS_NAMENODE_RPC_ADDRESS_KEY + "." + ns, address,
          "dfs.nameservices.mappings", "m2");
      // The mapping changes to m2, which starts a refresh; it finishes asynchronously, so the
      // count is polled.
      plugin.work();
      GenericTestUtils.waitFor(() -> dn.getBpOsCount() == 1, 100, 10000);
    } finally {
      plugin.stop();
    }
  }

  private long newestImage(int nn) {
    // Highest transaction id of any fsimage_<txid> file across the NameNode's name dirs, or -1 if
    // there is none; fsimage_0000000000000000012 gives 12.
    long newest = -1;
    for (URI dir : cluster.getNameDirs(nn)) {
      String[] names = new File(new File(dir), "current").list();
      for (String name : names) {
        if (name.matches("fsimage_\\d+")) {
          newest = Math.max(newest, Long.parseLong(name.substring("fsimage_".length())));
        }
      }
    }
    return newest;
  }

  private void checkpointOnFlag(NameNode nn, File flag) throws Exception {
    // One work call after the flag is created; the flag must be gone afterwards whether or not a
    // checkpoint happened.
    DoCheckpointPlugin plugin = new DoCheckpointPlugin();
    plugin.start(nn);
    try {
      assertTrue(flag.createNewFile());
      plugin.work();
      assertFalse(flag.exists());
    } finally {
      plugin.stop();
    }
  }

  @Test
  public void testStandbyCheckpointsOnFlag() throws Exception {
    File flag = new File(tmp, "checkpoint.flag");
    Configuration conf = new HdfsConfiguration();
    conf.set(DoCheckpointPlugin.DFS_DO_CHECKPOINT_FLAG_FILE_KEY, flag.getPath());
    // The standby tails edits every second, so it catches up quickly.
    conf.setInt(DFSConfigKeys.DFS_HA_TAILEDITS_PERIOD_KEY, 1);
    // A safe mode extension of 0 lets the NameNodes leave safe mode without an extra wait.
    conf.setInt(DFSConfigKeys.DFS_NAMENODE_SAFEMODE_EXTENSION_KEY, 0);
    // The active takes an uploaded image once 5 transactions are new; the standby's own
    // checkpointer stays asleep for the test.
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_TXNS_KEY, 5);
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_CHECK_PERIOD_KEY, 3600);
    // Four free ports, for IPC and HTTP on each NameNode.
    int[] ports = ServerSocketUtil.getPorts(4);
    MiniDFSNNTopology topology = new MiniDFSNNTopology().addNameservice(
        new MiniDFSNNTopology.NSConf("ns1")
            .addNN(new MiniDFSNNTopology.NNConf("nn0").setIpcPort(ports[0]).setHttpPort(ports[1]))
            .addNN(new MiniDFSNNTopology.NNConf("nn1").setIpcPort(ports[2]).setHttpPort(ports[3])));
    cluster = new MiniDFSCluster.Builder(conf).nnTopology(topology).numDataNodes(0).build();
    cluster.waitActive();
    cluster.transitionToActive(0);

    // The standby's last checkpoint is the mtime of its image when it loads it: make it old.
    cluster.shutdownNameNode(1);
    for (URI dir : cluster.getNameDirs(1)) {
      for (File f : new File(new File(dir), "current").listFiles()) {
        if (f.getName().startsWith("fsimage_")) {
          // 600_000 ms is ten minutes, so the standby treats its last checkpoint as long past.
          assertTrue(f.setLastModified(System.currentTimeMillis() - 600_000L));
        }
      }
    }
    cluster.restartNameNode(1);
    cluster.transitionToStandby(1);
    // Ten directory creations add more than the 5 new transactions the active needs before it
    // accepts an image.
    for (int i = 0; i < 10; i++) {
      cluster.getFileSystem(0).mkdirs(new Path("/d" + i));
    }
    HATestUtil.waitForStandbyToCatchUp(cluster.getNameNode(0), cluster.getNameNode(1));
    // Safe mode must be off on the standby before a flagged checkpoint is expected.
    GenericTestUtils.waitFor(() -> !cluster.getNameNode(1).isInSafeMode(), 100, 30000);
    long active = newestImage(0);
    long standby = newestImage(1);

    // The flag is consumed on the active, but its newest image must stay the same.
    checkpointOnFlag(cluster.getNameNode(0), flag);
    assertEquals("no checkpoint on the active", active, newestImage(0));

    checkpointOnFlag(cluster.getNameNode(1), flag);
    long image = newestImage(1);
    assertTrue(image > standby);
    // The standby's new image is uploaded to the active, whose newest image id must reach the same
    // value.
    GenericTestUtils.waitFor(() -> newestImage(0) == image, 100, 30000);

    // A new transaction right after the checkpoint, so only the time since the last one can stop
    // another image.
    cluster.getFileSystem(0).mkdirs(new Path("/later"));
    HATestUtil.waitForStandbyToCatchUp(cluster.getNameNode(0), cluster.getNameNode(1));
    checkpointOnFlag(cluster.getNameNode(1), flag);
    assertEquals("no checkpoint within 120 s of the last one", image, newestImage(1));
  }
}
