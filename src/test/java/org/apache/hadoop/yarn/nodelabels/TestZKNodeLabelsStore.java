/*
 * Runs CommonNodeLabelsManager with ZKNodeLabelsStore against a local ZooKeeper started once for
 * the class. Each test uses its own parent path, so data from one test is not seen by the other.
 * Labels written before stop must come back after a restart. On the first start under a new
 * ZooKeeper path, a manager also takes over the labels that the file store left in the root
 * directory and renames those files to .bak.
 */
package org.apache.hadoop.yarn.nodelabels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.LocalZooKeeper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

/** Node labels kept in ZooKeeper by a CommonNodeLabelsManager with ZKNodeLabelsStore. */
public class TestZKNodeLabelsStore {
  private static final NodeId NODE = NodeId.newInstance("node1", 0);
  private static String zkAddress;

  @BeforeClass
  public static void startZooKeeper() throws Exception {
    zkAddress = LocalZooKeeper.start();
  }

  /**
   * The file store root stays set alongside the ZooKeeper settings, since that is where labels to
   * take over are looked for.
   */
  private static YarnConfiguration conf(String zkParent, File root) {
    YarnConfiguration conf = new YarnConfiguration();
    conf.setBoolean(YarnConfiguration.NODE_LABELS_ENABLED, true);
    conf.set(YarnConfiguration.FS_NODE_LABELS_STORE_ROOT_DIR, root.toURI().toString());
    conf.set(YarnConfiguration.FS_NODE_LABELS_STORE_IMPL_CLASS, ZKNodeLabelsStore.class.getName());
    conf.set(YarnConfiguration.RM_ZK_ADDRESS, zkAddress);
    conf.set(ZKNodeLabelsStore.ZK_PARENT_PATH_KEY, zkParent);
    return conf;
  }

  /**
   * init must come before start; callers stop each manager before another one starts on the same
   * conf.
   */
  private static CommonNodeLabelsManager start(YarnConfiguration conf) {
    CommonNodeLabelsManager mgr = new CommonNodeLabelsManager();
    mgr.init(conf);
    mgr.start();
    return mgr;
  }

  /**
   * Every caller expects NODE to carry exactly the label x.
   */
  private static void assertLabels(CommonNodeLabelsManager mgr, Set<String> labels) {
    assertEquals(labels, mgr.getClusterNodeLabelNames());
    Map<NodeId, Set<String>> nodeLabels = mgr.getNodeLabels();
    assertEquals(Collections.singletonMap(NODE, Collections.singleton("x")), nodeLabels);
  }

  @Test
  public void labelsComeBackFromZooKeeper() throws Exception {
    YarnConfiguration conf = conf("/rmstore/nodelabels", Files.createTempDirectory("labels").toFile());
    CommonNodeLabelsManager mgr = start(conf);
    mgr.addToCluserNodeLabelsWithDefaultExclusivity(new HashSet<>(Arrays.asList("x", "y")));
    mgr.replaceLabelsOnNode(Collections.singletonMap(NODE, Collections.singleton("x")));
    mgr.stop();

    // A new manager on the same conf has only ZooKeeper to read from, so matching labels show they
    // were stored there.
    CommonNodeLabelsManager restarted = start(conf);
    assertLabels(restarted, new HashSet<>(Arrays.asList("x", "y")));
    restarted.stop();
  }

  @Test
  public void firstStartTakesTheFileStoreOnce() throws Exception {
    File root = Files.createTempDirectory("labels").toFile();
    YarnConfiguration fileConf = new YarnConfiguration();
    fileConf.setBoolean(YarnConfiguration.NODE_LABELS_ENABLED, true);
    fileConf.set(YarnConfiguration.FS_NODE_LABELS_STORE_ROOT_DIR, root.toURI().toString());
    // No store class is set here, so the default file store writes its edit log under root.
    CommonNodeLabelsManager fileMgr = start(fileConf);
    fileMgr.addToCluserNodeLabelsWithDefaultExclusivity(Collections.singleton("x"));
    fileMgr.replaceLabelsOnNode(Collections.singletonMap(NODE, Collections.singleton("x")));
    fileMgr.stop();
    assertTrue(new File(root, "nodelabel.editlog").exists());

    // A fresh ZooKeeper path makes this start the first one for ZooKeeper, which triggers the
    // takeover from root.
    YarnConfiguration conf = conf("/migrated/nodelabels", root);
    CommonNodeLabelsManager mgr = start(conf);
    assertLabels(mgr, Collections.singleton("x"));
    mgr.stop();
    assertTrue(new File(root, "nodelabel.editlog.bak").exists());
    assertTrue(new File(root, "nodelabel.mirror.bak").exists());
    assertFalse(new File(root, "nodelabel.editlog").exists());

    // The log files are now renamed, so labels seen after this restart must come from ZooKeeper,
    // and the old files are not taken again.
    CommonNodeLabelsManager restarted = start(conf);
    assertLabels(restarted, Collections.singleton("x"));
    restarted.stop();
  }
}
