/*
 * Starts a three-DataNode cluster on host0 to host2 with the node-label policy, a rules file that
 * gives host0 the label fast, and the plug-in host as a NameNode plug-in. Setup waits until the
 * label manager's node map reaches 3, and all tests share that cluster. One test sets label
 * expressions through NodeLabelAdmin and checks that they steer placement and are inherited by
 * children. Another checks that verifyBlockPlacement flags a strict expression whose replica sits
 * on an unlabelled node. The third initialises the Balancer's label filter on a live Dispatcher
 * and reads the rules file back.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.plugins.HdfsPlugins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.XAttrHelper;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.DatanodeReportType;
import org.apache.hadoop.hdfs.server.balancer.BlockFilterWithNodeLabel;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher;
import org.apache.hadoop.hdfs.server.balancer.NameNodeConnector;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocations.BlockWithLocations;
import org.apache.hadoop.hdfs.tools.NodeLabelAdmin;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Node-label placement on a NameNode started with the policy, a rules file and the plug-in host;
 * the admin CLI, the label-aware check and the Balancer filter against it.
 */
public class TestNodeLabelPlacement {
  /**
   * Set once in setUp and shared by every test.
   */
  private static MiniDFSCluster cluster;
  private static Configuration conf;
  private static BlockPlacementPolicyWithNodeLabel policy;

  @BeforeClass
  public static void setUp() throws Exception {
    File rules = Files.createTempFile("host2labels", ".properties").toFile();
    Files.write(rules.toPath(), "/host0.*/=fast\n".getBytes(StandardCharsets.UTF_8));
    conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY, BlockPlacementPolicyWithNodeLabel.class.getName());
    conf.set("dfs.nodelabel.host2labels.file", rules.getPath());
    // The rules file is reloaded every 200 ms.
    conf.set("dfs.nodelabel.host2labels.autorefresh.interval", "200ms");
    conf.set(DFSConfigKeys.DFS_NAMENODE_PLUGINS_KEY, HdfsPlugins.class.getName());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3)
        .hosts(new String[] {"host0.foo.com", "host1.foo.com", "host2.foo.com"}).build();
    cluster.waitActive();
    // Replaced with the NameNode's own configuration, which the admin tool and the Balancer filter
    // read, including the rules file path.
    conf = cluster.getConfiguration(0);
    policy = (BlockPlacementPolicyWithNodeLabel) cluster.getNamesystem().getBlockManager().getBlockPlacementPolicy();
    // Polls every 100 ms for up to 20 s, so the tests start only after the label manager's count
    // reaches 3.
    GenericTestUtils.waitFor(
        () -> policy.getNodeLabelManager().getAllNodeMap().count(1) == 3, 100, 20000);
  }

  @AfterClass
  public static void tearDown() {
    cluster.shutdown();
  }

  /**
   * Runs NodeLabelAdmin and returns {exit code, stdout}; stdout is restored in finally.
   */
  private static String[] admin(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    int rc;
    try {
      rc = ToolRunner.run(conf, new NodeLabelAdmin(conf), args);
    } finally {
      System.setOut(old);
    }
    return new String[] {String.valueOf(rc), new String(out.toByteArray(), StandardCharsets.UTF_8)};
  }

  /**
   * Finds the live DatanodeDescriptor by host name and throws an AssertionError naming the host if
   * there is none.
   */
  private static DatanodeDescriptor node(String host) {
    for (DatanodeDescriptor d : cluster.getNamesystem().getBlockManager().getDatanodeManager()
        .getDatanodeListForReport(DatanodeReportType.LIVE)) {
      if (d.getHostName().equals(host)) {
        return d;
      }
    }
    throw new AssertionError(host);
  }

  @Test
  public void testLabelPlacementAndAdmin() throws Exception {
    DistributedFileSystem fs = cluster.getFileSystem();
    fs.mkdirs(new Path("/lab/d"));
    // "fast strict" is set on /lab, so files under /lab/d inherit it.
    assertEquals("0", admin("-setLabelExpression", "-expression", "fast strict", "-path", "/lab")[0]);
    for (int i = 0; i < 4; i++) {
      Path f = new Path("/lab/d/f" + i);
      // Seed i varies the content. Each of the four single-replica files must land on host0.
      DFSTestUtil.createFile(fs, f, 1024, (short) 1, i);
      DFSTestUtil.waitReplication(fs, f, (short) 1);
      for (BlockLocation location : fs.getFileBlockLocations(f, 0, 1024)) {
        assertEquals(Arrays.asList("host0.foo.com"), Arrays.asList(location.getHosts()));
      }
    }
    // /other has no expression, so its three replicas use all three hosts.
    DFSTestUtil.createFile(fs, new Path("/other"), 1024, (short) 3, 0L);
    DFSTestUtil.waitReplication(fs, new Path("/other"), (short) 3);
    assertEquals(3, fs.getFileBlockLocations(new Path("/other"), 0, 1024)[0].getHosts().length);

    String[] labels = admin("-listNodeLabels");
    assertEquals("0", labels[0]);
    assertTrue(labels[1], labels[1].contains("host0.foo.com") && labels[1].contains("fast"));
    String[] nodes = admin("-listNodesForLabel", "-label", "fast");
    // The admin tool prints the hosts of a label inside brackets.
    assertTrue(nodes[1], nodes[1].contains("[host0.foo.com]"));
    String[] inherited = admin("-listLabelExpression", "-path", "/lab/d/f0");
    assertEquals("0", inherited[0]);
    assertTrue(inherited[1], inherited[1].contains("fast"));
    assertEquals("0", admin("-clearLabelExpression", "-path", "/lab")[0]);
    // A label whose name holds the word is no strict request.
    assertEquals("0", admin("-setLabelExpression", "-expression", "restricted", "-path", "/lab")[0]);
    String restricted = admin("-listLabelExpression", "-path", "/lab")[1];
    assertTrue(restricted, restricted.contains("restricted") && !restricted.contains("NONE"));
    assertEquals("0", admin("-clearLabelExpression", "-path", "/lab")[0]);
    // After clearing, the label xattr is removed from /lab altogether.
    assertFalse(fs.getXAttrs(new Path("/lab")).containsKey(LabelExpression.LABEL_EXPRESSION_XATTR_NAME));
  }

  @Test
  public void testStrictCheckReportsReplicaOffTheLabel() throws Exception {
    // Builds the label xattr in memory with fallback=NONE and passes it straight to
    // verifyBlockPlacement, without setting it on any path.
    XAttr strict = XAttrHelper.buildXAttr(LabelExpression.LABEL_EXPRESSION_XATTR_NAME,
        new LabelExpression("fast[fallback=NONE]").toBytes());
    // One replica on host1, which lacks the fast label, against 1 required replica.
    BlockPlacementStatus status = policy.verifyBlockPlacement(
        new DatanodeInfo[] {node("host1.foo.com")}, 1, 1024,
        cluster.getNamesystem().getBlockManager().getStoragePolicySuite().getDefaultPolicy(),
        Collections.singletonMap(LabelExpression.LABEL_EXPRESSION_XATTR_NAME, strict), true);
    assertFalse(status.isPlacementPolicySatisfied());
    // The failure is tagged "[NodeLabel]" in the error description.
    assertTrue(status.getErrorDescription(), status.getErrorDescription().contains("[NodeLabel]"));
  }

  @Test
  public void testBalancerFilterWritesRulesAndMovesBlocks() throws Exception {
    // A copy, so setConf on the filter does not share the test's conf object.
    Configuration filterConf = new Configuration(conf);
    NameNodeConnector nnc = new NameNodeConnector("test", cluster.getURI(),
        new Path("/system/balancer.id"), null, filterConf, 5);
    try {
      Dispatcher dispatcher = new Dispatcher(nnc, Collections.emptySet(), Collections.emptySet(),
          1000L, 1, 1, 1, 1, filterConf);
      // The dispatcher is initialised first, and its cluster view is then handed to the filter.
      dispatcher.init();
      BlockFilterWithNodeLabel filter = new BlockFilterWithNodeLabel();
      filter.setConf(filterConf);
      filter.init(dispatcher, dispatcher.getCluster());
      Properties rules = new Properties();
      try (FileInputStream in = new FileInputStream(filterConf.get("dfs.nodelabel.host2labels.file"))) {
        rules.load(in);
      }
      // After the filter's init, the rules file holds three entries, and only one of them carries
      // fast.
      assertEquals(3, rules.size());
      assertEquals(rules.toString(), 1,
          rules.values().stream().filter(v -> ((String) v).contains("fast")).count());
      // A block with no locations, moving to host0, is reported movable.
      assertTrue(filter.isMovable(new BlockWithLocations(new Block(1), new String[0], new String[0],
          new StorageType[0]), Collections.emptyList(), node("host0.foo.com")));
    } finally {
      // Closed in finally, even when an assertion fails.
      nnc.close();
    }
  }
}
