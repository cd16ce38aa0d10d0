/*
 * Tests QuickCommands.main on a two-datanode MiniDFSCluster with ACLs enabled. setUp writes the
 * cluster URI as fs.defaultFS into a core-site.xml on the class path, so main reaches the cluster
 * the way a client would. It also disables System.exit, so exits arrive as ExitUtil.ExitException.
 * Each test builds its own tree under a separate root and checks the result through the shared
 * FileSystem. The site files and the cluster last for the whole class.
 */
package com.huawei.hadoop.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.SiteFiles;

import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.test.GenericTestUtils.LogCapturer;
import org.apache.hadoop.util.ExitUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * QuickCommands main against a MiniDFSCluster, with fs.defaultFS coming from a core-site.xml on
 * the class path as on a client host.
 */
public class TestQuickCommands {
  private static MiniDFSCluster cluster;
  private static FileSystem fs;
  private static SiteFiles site;

  @BeforeClass
  public static void setUp() throws Exception {
    Configuration conf = new HdfsConfiguration();
    // Without ACLs enabled on the NameNode, the setfacl test's getAclStatus and setfacl calls
    // would fail.
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_ACLS_ENABLED_KEY, true);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();
    cluster.waitActive();
    fs = cluster.getFileSystem();
    site = new SiteFiles();
    site.write("core-site.xml", CommonConfigurationKeysPublic.FS_DEFAULT_NAME_KEY, fs.getUri().toString());
    // An exit inside main then throws ExitUtil.ExitException instead of ending the test JVM.
    ExitUtil.disableSystemExit();
  }

  @AfterClass
  public static void tearDown() {
    site.close();
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  private static void makeTree(Path root) throws Exception {
    // Four 10-byte files with replication 1 spread over three directories: the root, d and d/e.
    for (String f : new String[] {"a", "d/b", "d/e/c", "d/e/f"}) {
      DFSTestUtil.createFile(fs, new Path(root, f), 10, (short) 1, 0L);
    }
  }

  @Test
  public void testSetrepAndChmodWholeTree() throws Exception {
    Path root = new Path("/quick");
    makeTree(root);

    // Replication goes from 1 to 2 for every file under the root.
    QuickCommands.main(new String[] {"-t", "3", "-setrep", "2", root.toString()});
    QuickCommands.main(new String[] {"-chmod", "700", root.toString()});

    int files = 0;
    RemoteIterator<LocatedFileStatus> it = fs.listFiles(root, true);
    while (it.hasNext()) {
      LocatedFileStatus st = it.next();
      assertEquals(st.getPath().toString(), 2, st.getReplication());
      // Octal 0700 must reach every file here, and the loop below checks it on every directory
      // too.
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
  public void testSetfaclGivesDefaultEntriesToDirectoriesOnly() throws Exception {
    Path root = new Path("/acl");
    makeTree(root);

    QuickCommands.main(new String[] {"-setfacl", "-m", "default:user:bob:r-x,user:bob:r-x", root.toString()});
    for (String d : new String[] {"", "d", "d/e"}) {
      // With d empty this path names the root directory itself.
      List<AclEntry> entries = fs.getAclStatus(new Path(root + "/" + d)).getEntries();
      assertTrue(entries.toString(), entries.contains(AclEntry.parseAclEntry("user:bob:r-x", true)));
      assertTrue(entries.toString(), entries.contains(AclEntry.parseAclEntry("default:user:bob:r-x", true)));
    }
    for (String f : new String[] {"a", "d/b", "d/e/c"}) {
      List<AclEntry> entries = fs.getAclStatus(new Path(root, f)).getEntries();
      assertTrue(entries.toString(), entries.contains(AclEntry.parseAclEntry("user:bob:r-x", true)));
      // Files get only access entries; the default entry from -m is kept for directories.
      assertTrue(entries.toString(), entries.stream().allMatch(e -> e.getScope() == AclEntryScope.ACCESS));
    }

    // -b removes the extended entries through the whole tree; the root, a directory and a file are
    // checked.
    QuickCommands.main(new String[] {"-setfacl", "-b", root.toString()});
    for (String p : new String[] {"", "d/e", "d/e/c"}) {
      assertTrue(fs.getAclStatus(new Path(root + "/" + p)).getEntries().isEmpty());
    }
  }

  @Test
  public void testUnknownOperatorExitsWithTwo() throws Exception {
    try {
      QuickCommands.main(new String[] {"-chown", "bob", "/"});
      fail("an unknown operator must exit");
    } catch (ExitUtil.ExitException e) {
      // Status 2 is what main exits with for an operator it does not know.
      assertEquals(2, e.status);
      // Clears the recorded exit, so later exits in this JVM are not compared against this one.
      ExitUtil.resetFirstExitException();
    }
  }

  @Test
  public void testPathTheCallerMayNotChangeCountsAsFail() throws Exception {
    final Path root = new Path("/locked");
    makeTree(root);
    LogCapturer logs = LogCapturer.captureLogs(LoggerFactory.getLogger(QuickCommands.class));
    try {
      // The tree was made by the test's own user, so bob may not change its mode.
      UserGroupInformation.createUserForTesting("bob", new String[] {"users"}).doAs(
          (PrivilegedExceptionAction<Void>) () -> {
            QuickCommands.main(new String[] {"-chmod", "777", root.toString()});
            return null;
          });
    } finally {
      logs.stopCapturing();
    }
    String out = logs.getOutput();
    // A denied path must be counted under Fail, not Error, in the summary main logs.
    assertTrue(out, out.contains("Success Actions: 0"));
    assertTrue(out, out.contains("Fail Actions: 1"));
    assertTrue(out, out.contains("Error Actions: 0"));
    // The file still has the 0644 it was created with, so nothing was changed.
    assertEquals((short) 0644, fs.getFileStatus(new Path(root, "a")).getPermission().toShort());
  }
}
