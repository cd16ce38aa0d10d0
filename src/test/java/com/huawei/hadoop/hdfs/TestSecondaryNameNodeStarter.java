/*
 * Runs SecondaryNameNodeStarter.main against a real NameNode from a MiniDFSCluster with no
 * DataNodes, which setUp starts on two ports found free beforehand. haSite then describes
 * nameservice ns1 with nn1 at those ports and a second id at ports where nothing listens, and the
 * test writes it to hdfs-site.xml through SiteFiles. Without single.namenode.flag, main must leave
 * no secondaryNN directory under the name dir; with the flag, main runs on a background thread
 * until a checkpoint image shows up there. tearDown closes the site files before it stops the
 * cluster.
 */
package com.huawei.hadoop.hdfs;

import static org.junit.Assert.assertFalse;

import com.huawei.hadoop.SiteFiles;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.net.ServerSocketUtil;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.ExitUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SecondaryNameNodeStarter main against a MiniDFSCluster NameNode named nn1 in an hdfs-site.xml
 * that also lists the fake id.
 */
public class TestSecondaryNameNodeStarter {
  private MiniDFSCluster cluster;
  private SiteFiles site;
  private File nameDir;
  private String[] haSite;

  @Before
  public void setUp() throws Exception {
    // The ports are chosen before the build so that hdfs-site.xml can name the same addresses the
    // NameNode listens on.
    int[] ports = ServerSocketUtil.getPorts(2);
    cluster = new MiniDFSCluster.Builder(new HdfsConfiguration()).numDataNodes(0)
        .nameNodePort(ports[0]).nameNodeHttpPort(ports[1]).build();
    cluster.waitActive();
    // After this, ExitUtil.terminate throws instead of ending the JVM, so an exit path inside main
    // cannot kill the test run.
    ExitUtil.disableSystemExit();
    site = new SiteFiles();
    nameDir = Files.createTempDirectory("name").toFile();
    // These ports are free when looked up and nothing is started on them, so the second id never
    // answers.
    int[] fake = ServerSocketUtil.getPorts(2);
    haSite = new String[] {
        "dfs.nameservices", "ns1",
        "dfs.ha.namenodes.ns1", "nn1,fake-nn-id",
        "dfs.ha.namenode.id", "nn1",
        "dfs.namenode.rpc-address.ns1.nn1", "127.0.0.1:" + ports[0],
        "dfs.namenode.http-address.ns1.nn1", "127.0.0.1:" + ports[1],
        "dfs.namenode.rpc-address.ns1.fake-nn-id", "127.0.0.1:" + fake[0],
        "dfs.namenode.http-address.ns1.fake-nn-id", "127.0.0.1:" + fake[1],
        "dfs.namenode.name.dir", nameDir.getPath(),
        "dfs.namenode.secondary.http-address", "127.0.0.1:0",
        "dfs.namenode.checkpoint.period", "2"};
  }

  @After
  public void tearDown() {
    site.close();
    cluster.shutdown();
  }

  private boolean checkpointed() {
    // list returns null while the directory does not exist yet, and that counts as no checkpoint.
    String[] names = new File(nameDir, "secondaryNN/current").list();
    if (names != null) {
      for (String name : names) {
        // matches needs the whole name to fit, so fsimage_12 counts but fsimage_12.md5 or
        // fsimage.ckpt_12 do not.
        if (name.matches("fsimage_\\d+")) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void testCheckpointsIntoSecondaryDirOnlyWithFlag() throws Exception {
    site.write("hdfs-site.xml", haSite);
    // Run on the test thread: this call must return before the directory check.
    SecondaryNameNodeStarter.main(new String[0]);
    assertFalse(new File(nameDir, "secondaryNN").exists());

    // A copy of haSite with one more key and value pair appended for the flag.
    String[] conf = new String[haSite.length + 2];
    System.arraycopy(haSite, 0, conf, 0, haSite.length);
    conf[haSite.length] = "single.namenode.flag";
    conf[haSite.length + 1] = "true";
    site.write("hdfs-site.xml", conf);
    Thread starter = new Thread(() -> {
      try {
        SecondaryNameNodeStarter.main(new String[0]);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // As a daemon, the still-running starter does not keep the JVM alive after the test ends.
    starter.setDaemon(true);
    starter.setContextClassLoader(Thread.currentThread().getContextClassLoader());
    starter.start();
    // Polls every 200 ms and gives up after 60 s.
    GenericTestUtils.waitFor(this::checkpointed, 200, 60000);
  }
}
