package com.huawei.hadoop.oi.colocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DFSColocationAdmin and DFSColocationClient on a MiniDFSCluster of 4 DataNodes and an embedded
 * ZooKeeper.
 */
public class TestColocation {
  private static final String DETAILS = "/hadoop/colocationDetails";
  private static ServerCnxnFactory zkFactory;
  private static MiniDFSCluster cluster;
  private static Configuration conf;
  private static ZooKeeper zk;

  @BeforeClass
  public static void setUp() throws Exception {
    File zkDir = Files.createTempDirectory("zk").toFile();
    // The same directory holds the snapshots and the logs; 2000 is the tick time in milliseconds.
    ZooKeeperServer server = new ZooKeeperServer(zkDir, zkDir, 2000);
    // Port 0 lets the server choose a free port, which is read back for the quorum string; 20 caps
    // client connections.
    zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 20);
    zkFactory.startup(server);
    String quorum = "127.0.0.1:" + zkFactory.getLocalPort();

    conf = new HdfsConfiguration();
    conf.setInt(DFSConfigKeys.DFS_REPLICATION_KEY, 3);
    conf.set(ColocationConstants.ZK_QUORUM_KEY, quorum);
    conf.set("fs.hdfs.impl", DFSColocationClient.class.getName());
    // Without the cache, every FileSystem.get builds a fresh client, so closing one in a test
    // cannot close an instance another caller still holds.
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(4).build();
    cluster.waitActive();
    // The watcher ignores all events; zk is used only for direct reads of the ACLs and znodes.
    zk = new ZooKeeper(quorum, 20000, event -> { });
  }

  @AfterClass
  public static void tearDown() throws Exception {
    zk.close();
    cluster.shutdown();
    zkFactory.shutdown();
  }

  /** Exit code, standard output and standard error of one admin command. */
  private static String[] admin(Configuration c, String... args) throws Exception {
    // Both streams are swapped because the tool prints results to standard output and errors to
    // standard error; finally restores them even when the tool throws.
    PrintStream oldOut = System.out;
    PrintStream oldErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    int rc;
    try {
      System.setOut(new PrintStream(out, true, "UTF-8"));
      System.setErr(new PrintStream(err, true, "UTF-8"));
      DFSColocationAdmin admin = new DFSColocationAdmin(c);
      try {
        rc = ToolRunner.run(admin, args);
      } finally {
        // Closed even when run throws, so each call's admin releases its resources.
        admin.close();
      }
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    // The exit code is returned as a string so callers can compare it with "0" or "-1".
    return new String[] {String.valueOf(rc), new String(out.toByteArray(), StandardCharsets.UTF_8),
        new String(err.toByteArray(), StandardCharsets.UTF_8)};
  }

  /** locator -> xfer ports of its DataNodes, from the "l1-->host:port, ..." lines. */
  private static Map<String, Set<String>> table(String out) {
    Map<String, Set<String>> table = new HashMap<>();
    for (String line : out.split("\n")) {
      // Lines starting with LocatorId are headers and are skipped.
      if (line.contains("-->") && !line.startsWith("LocatorId")) {
        // A TreeSet makes the comparison independent of the order in which nodes are printed.
        Set<String> ports = new TreeSet<>();
        // For example, l1-->h:5001, h:5002, h:5003 maps l1 to {5001, 5002, 5003}; trim drops
        // trailing whitespace such as a carriage return.
        for (String node : line.substring(line.indexOf("-->") + 3).split(", ")) {
          ports.add(node.substring(node.lastIndexOf(':') + 1).trim());
        }
        table.put(line.substring(0, line.indexOf("-->")), ports);
      }
    }
    return table;
  }

  private static Set<String> blockPorts(FileSystem fs, Path p) throws Exception {
    // Waiting for 3 replicas first ensures that the location list is complete before it is
    // compared with a locator's three nodes.
    DFSTestUtil.waitReplication(fs, p, (short) 3);
    Set<String> ports = new TreeSet<>();
    // The range is the first byte, so only the first block is read; each name is host:port with
    // the transfer port last.
    for (String name : fs.getFileBlockLocations(p, 0, 1)[0].getNames()) {
      ports.add(name.substring(name.lastIndexOf(':') + 1));
    }
    return ports;
  }

  private static void write(DFSColocationClient fs, Path p, String group, String locator) throws Exception {
    try (FSDataOutputStream out = fs.create(p, true, group, locator)) {
      // 1024 zero bytes fit in a single block, so one block location describes the whole file.
      out.write(new byte[1024]);
    }
  }

  @Test
  public void testGroupLifecycleAndColocatedWrites() throws Exception {
    // Commas and spaces are both used as separators here; the table must still show exactly l1, l2
    // and l3.
    String[] created = admin(conf, "-createGroup", "-groupId", "g1", "-locatorIds", "l1,l2 l3");
    // Standard error is the failure message, so a failed create shows why.
    assertEquals(created[2], "0", created[0]);
    assertTrue(created[1].contains("Group 'g1' created successfully."));
    Map<String, Set<String>> table = table(created[1]);
    assertEquals(new TreeSet<>(Arrays.asList("l1", "l2", "l3")), table.keySet());
    for (Set<String> nodes : table.values()) {
      // Each locator gets as many nodes as the replication factor, which is 3.
      assertEquals(3, nodes.size());
    }

    assertTrue(admin(conf, "-listGroups")[1].contains("g1"));
    // A later query must return the same mapping that creation printed.
    assertEquals(table, table(admin(conf, "-queryGroup", "g1")[1]));

    FileSystem fs = FileSystem.get(cluster.getURI(), conf);
    try {
      DFSColocationClient client = (DFSColocationClient) fs;
      write(client, new Path("/coloc/f1"), "g1", "l1");
      // The block's replicas must sit on exactly the nodes assigned to l1.
      assertEquals(table.get("l1"), blockPorts(fs, new Path("/coloc/f1")));
      // No group given: the newest group is used.
      write(client, new Path("/coloc/f2"), null, "l2");
      assertEquals(table.get("l2"), blockPorts(fs, new Path("/coloc/f2")));
    } finally {
      fs.close();
    }

    // cdrw must map to every permission except ADMIN on the details znode.
    assertEquals("0", admin(conf, "-setAcl", "world:anyone:cdrw")[0]);
    List<ACL> acls = zk.getACL(DETAILS, null);
    assertEquals(Arrays.asList(new ACL(ZooDefs.Perms.ALL & ~ZooDefs.Perms.ADMIN,
        new Id("world", "anyone"))), acls);

    assertEquals("0", admin(conf, "-deleteGroup", "g1")[0]);
    // Deleting the group removes its znode.
    assertNull(zk.exists(DETAILS + "/g1", false));
  }

  @Test
  public void testPlacementRulesAndErrors() throws Exception {
    // Least used first: the second group's first locator takes the node the first one left out.
    Map<String, Set<String>> a = table(admin(conf, "-createGroup", "-groupId", "ga", "-locatorIds", "x")[1]);
    Map<String, Set<String>> b = table(admin(conf, "-createGroup", "-groupId", "gb", "-locatorIds", "y")[1]);
    Set<String> all = new HashSet<>();
    // With 4 DataNodes and 3 per locator, removing x's nodes leaves exactly one port, and y must
    // include that node.
    for (int i = 0; i < 4; i++) {
      all.add(String.valueOf(cluster.getDataNodes().get(i).getXferPort()));
    }
    all.removeAll(a.get("x"));
    assertEquals(1, all.size());
    assertTrue(b.get("y").containsAll(all));

    // A repeated group id fails with -1, and the existing group must stay unchanged.
    String[] again = admin(conf, "-createGroup", "-groupId", "ga", "-locatorIds", "z");
    assertEquals("-1", again[0]);
    assertTrue(again[2], again[2].contains("already present"));
    assertEquals(a, table(admin(conf, "-queryGroup", "ga")[1]));

    Configuration five = new Configuration(conf);
    // Replication 5 is more than the cluster's 4 DataNodes, so creation must fail and leave no
    // znode.
    five.setInt(DFSConfigKeys.DFS_REPLICATION_KEY, 5);
    String[] tooFew = admin(five, "-createGroup", "-groupId", "gc", "-locatorIds", "w");
    assertEquals("-1", tooFew[0]);
    assertTrue(tooFew[2], tooFew[2].contains("Insufficient number of datanodes"));
    assertNull(zk.exists(DETAILS + "/gc", false));

    String[] unknown = admin(conf, "-deleteGroup", "nosuch");
    assertNotEquals("0", unknown[0]);
    assertTrue(unknown[2], unknown[2].contains("No group exists with groupId"));

    // The same options given in the other order are refused.
    assertEquals("-1", admin(conf, "-createGroup", "-locatorIds", "v", "-groupId", "gd")[0]);

    // Cleanup, so that ga and gb do not show up in the other test's listings or node counts.
    admin(conf, "-deleteGroup", "ga");
    admin(conf, "-deleteGroup", "gb");
  }
}
