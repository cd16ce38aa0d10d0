/*
 * Builds NodeLabelManager instances from a temporary host-to-labels properties file and checks
 * three things. Host rules with ranges and host:port keys give the expected labels, and a
 * malformed rule is refused. BitMaps derived with and, or, not and logic can be set and read far
 * past the bits first set. Label expressions, turned into a ReplicaPolicy and then a node map,
 * select the added DataNodes they should.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.junit.Test;

/**
 * Host rules of the node label manager and the bitmaps it keeps.
 */
public class TestNodeLabelRules {

  /**
   * Uses Configuration(false), so no default resources are loaded and the manager sees only the
   * rules file named under the host2labels key.
   */
  private static NodeLabelManager manager(String rules) throws IOException {
    File file = Files.createTempFile("host2labels", ".properties").toFile();
    // The text is written as a properties file, so the Java literal "\\:" lands as "\:", which the
    // properties format reads as a literal colon inside a key.
    Files.write(file.toPath(), rules.getBytes(StandardCharsets.UTF_8));
    Configuration conf = new Configuration(false);
    conf.set("dfs.nodelabel.host2labels.file", file.getPath());
    return new NodeLabelManager(conf, new NetworkTopology(), null);
  }

  @Test
  public void testHostRules() throws Exception {
    NodeLabelManager manager = manager("10.1.[1-3].[0-255]=fast\n10.1.1.1\\:9866=slow\n");
    try {
      assertTrue(manager.getLabels(DFSTestUtil.getDatanodeDescriptor("10.1.2.5", 9866, "/r")).contains("fast"));
      assertFalse(manager.getLabels(DFSTestUtil.getDatanodeDescriptor("10.1.4.5", 9866, "/r")).contains("fast"));
      assertTrue(manager.getLabels(DFSTestUtil.getDatanodeDescriptor("10.1.1.1", 9866, "/r")).contains("slow"));
      assertFalse(manager.getLabels(DFSTestUtil.getDatanodeDescriptor("10.1.1.1", 9867, "/r")).contains("slow"));
    } finally {
      manager.close();
    }
    try {
      // A rule with three octets must fail while the manager is built, with IOException; close and
      // fail are reached only if construction succeeds.
      manager("10.1.1=fast\n").close();
      fail("an invalid rule must be refused");
    } catch (IOException expected) {
      // refused
    }
  }

  @Test(timeout = 10000)
  public void testDerivedBitMapsGrowPast128() {
    BitMap a = new BitMap();
    a.set(3);
    BitMap b = new BitMap();
    b.set(5);
    // Each derived map is set at 300 and unset at 500, well past bits 3 and 5, so every operation
    // must return a map that can still be written beyond the range it was built from.
    for (BitMap derived : new BitMap[] {a.and(b), a.or(b), a.not(), a.logic(false)}) {
      derived.set(300);
      assertEquals(1, derived.get(300));
      derived.unset(500);
      assertEquals(0, derived.get(500));
    }
  }

  @Test
  public void testNegatedMapsPastTheirLimit() {
    BitMap a = new BitMap();
    a.set(3);
    BitMap b = new BitMap();
    b.set(5);
    // a.not() holds every bit but 3 and b.not() every bit but 5, so their AND at 1000 must still
    // read 1. The negation holds past the stored words, and OR with b.not() keeps that 1 as well.
    assertEquals(1, a.not().and(b.not()).get(1000));
    assertEquals(1, a.or(b.not()).get(1000));
    BitMap notA = a.not();
    // Unsetting inside a negated map must clear that one bit rather than leave the implied 1.
    notA.unset(100);
    assertEquals(0, notA.get(100));
  }

  /**
   * Runs an expression through the same path the manager uses: ReplicaPolicy, then the policy's
   * node map, then the node list.
   */
  private static List<Node> nodes(NodeLabelManager manager, String expression) throws Exception {
    return manager.getNodeList(manager.getReplicaPolicyNodeMap(new ReplicaPolicy(expression)));
  }

  @Test
  public void testExpressionsSelectTheirNodes() throws Exception {
    NodeLabelManager manager = manager("10.0.0.1=a\n10.0.0.2=b\n10.0.0.3=a,b\n10.0.0.4=c\n");
    try {
      DatanodeDescriptor[] dns = new DatanodeDescriptor[4];
      for (int i = 0; i < dns.length; i++) {
        dns[i] = DFSTestUtil.getDatanodeDescriptor("10.0.0." + (i + 1), 9866, "/r");
        manager.onNodeAdd(dns[i]);
      }
      assertEquals(Arrays.asList(dns[1]), nodes(manager, "!(a) && b"));
      // The result shows && binds before ||. Read as (a && !b) || c, it picks node 1 (a only) and
      // node 4 (c). Read as a && (!b || c), it would pick node 1 alone. The list keeps the order
      // the nodes were added.
      assertEquals(Arrays.asList(dns[0], dns[3]), nodes(manager, "a && !b || c"));
    } finally {
      manager.close();
    }
    try {
      // Refusal happens in the ReplicaPolicy constructor, before any manager is involved.
      new ReplicaPolicy("a &&");
      fail("an expression ending with an operator must be refused");
    } catch (InvalidLabelExpressionException expected) {
      // refused
    }
  }
}
