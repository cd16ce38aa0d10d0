package com.huawei.hadoop.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.test.GenericTestUtils.LogCapturer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * QuickCommands main against a MiniDFSCluster, with fs.defaultFS coming from a core-site.xml on
 * the thread context class loader as on a client host.
 */
public class TestQuickCommands {
  private static MiniDFSCluster cluster;
  private static FileSystem fs;
  private static ClassLoader savedLoader;

  @BeforeClass
  public static void setUp() throws Exception {
    Configuration conf = new HdfsConfiguration();
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();
    cluster.waitActive();
    fs = cluster.getFileSystem();

    File site = Files.createTempDirectory("quickcmds-site").toFile();
    Configuration siteConf = new Configuration(false);
    siteConf.set(CommonConfigurationKeysPublic.FS_DEFAULT_NAME_KEY, fs.getUri().toString());
    try (OutputStream out = new FileOutputStream(new File(site, "core-site.xml"))) {
      siteConf.writeXml(out);
    }
    savedLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(
        new URLClassLoader(new URL[] {site.toURI().toURL()}, savedLoader));
  }

  @AfterClass
  public static void tearDown() {
    Thread.currentThread().setContextClassLoader(savedLoader);
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  private static void makeTree(Path root) throws Exception {
    for (String f : new String[] {"a", "d/b", "d/e/c", "d/e/f"}) {
      DFSTestUtil.createFile(fs, new Path(root, f), 10, (short) 1, 0L);
    }
  }

  @Test
  public void testSetrepAndChmodWholeTree() throws Exception {
    Path root = new Path("/quick");
    makeTree(root);

    QuickCommands.main(new String[] {"-t", "3", "-setrep", "2", root.toString()});
    QuickCommands.main(new String[] {"-chmod", "700", root.toString()});

    int files = 0;
    RemoteIterator<LocatedFileStatus> it = fs.listFiles(root, true);
    while (it.hasNext()) {
      LocatedFileStatus st = it.next();
      assertEquals(st.getPath().toString(), 2, st.getReplication());
      assertEquals(st.getPath().toString(), (short) 0700, st.getPermission().toShort());
      files++;
    }
    assertEquals(4, files);
    for (String d : new String[] {"", "d", "d/e"}) {
      FileStatus st = fs.getFileStatus(d.isEmpty() ? root : new Path(root, d));
      assertEquals((short) 0700, st.getPermission().toShort());
    }
  }

  @Test
  public void testPathTheCallerMayNotChangeCountsAsFail() throws Exception {
    final Path root = new Path("/locked");
    makeTree(root);
    LogCapturer logs = LogCapturer.captureLogs(LoggerFactory.getLogger(QuickCommands.class));
    try {
      UserGroupInformation.createUserForTesting("bob", new String[] {"users"}).doAs(
          (PrivilegedExceptionAction<Void>) () -> {
            QuickCommands.main(new String[] {"-chmod", "777", root.toString()});
            return null;
          });
    } finally {
      logs.stopCapturing();
    }
    String out = logs.getOutput();
    assertTrue(out, out.contains("Success Actions: 0"));
    assertTrue(out, out.contains("Fail Actions: 1"));
    assertTrue(out, out.contains("Error Actions: 0"));
    assertEquals((short) 0644, fs.getFileStatus(new Path(root, "a")).getPermission().toShort());
  }
}
