package com.huawei.dlcatalog.credential.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.adapter.security.TestEncryptLocalJavaKeyStoreProvider;
import com.huawei.mrs.ECSMetaHolder;
import com.huawei.mrs.iam.IamServer;
import com.obs.services.model.ISecurityKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.obs.OBSFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.test.GenericTestUtils.LogCapturer;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Per-user obs:// credentials through IAM agencies, on the IAM and ECS metadata stand-in, with the
 * default time zone east of UTC.
 */
public class TestUserDLCatalogCredentialsProvider {
  /**
   * Takes the value after token= up to the next whitespace in the captured access log.
   */
  private static final Pattern TOKEN = Pattern.compile("token=(\\S+)");
  private static IamServer iam;
  private static TimeZone savedZone;
  private static File dir;

  @BeforeClass
  public static void setUp() throws Exception {
    savedZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    dir = Files.createTempDirectory("iam").toFile();
    File users = new File(dir, "users");
    // Declares user u1 with password pw1 and agencies A, B and cluster_agency; the tests expect
    // cluster_agency to own the key when assuming an undeclared agency.
    Files.write(users.toPath(), "user:u1:pw1\nagency:A\nagency:B\ncluster:cluster_agency\n"
        .getBytes(StandardCharsets.UTF_8));
    // Port 0 here, with the actual port read back through getPort when building the metadata URL.
    iam = new IamServer(0, users);
    iam.start();
    System.setProperty(ECSMetaHolder.METADATA_URL_PROPERTY, "http://127.0.0.1:" + iam.getPort());
    // The same key TestEncryptLocalJavaKeyStoreProvider.encrypt uses, so the provider can decrypt
    // the password set in testPasswordFlow.
    System.setProperty("crypter.key", TestEncryptLocalJavaKeyStoreProvider.KEY);
  }

  @AfterClass
  public static void tearDown() {
    iam.stop();
    TimeZone.setDefault(savedZone);
  }

  /**
   * Runs fs -ls on the bucket root inside doAs, so the credentials provider sees the given user as
   * current, and returns FsShell's exit code.
   */
  private static int listAs(UserGroupInformation user, Configuration conf, LogCapturer log) throws Exception {
    return user.doAs((PrivilegedExceptionAction<Integer>) () ->
        ToolRunner.run(conf, new FsShell(), new String[] {"-ls", "obs://bucket/"}));
  }

  /**
   * Joins the IAM owner of each token found, in log order; two requests made with A's token give
   * "agency:A agency:A".
   */
  private static String owners(String accessLog) {
    StringBuilder owners = new StringBuilder();
    Matcher m = TOKEN.matcher(accessLog);
    while (m.find()) {
      owners.append(iam.ownerOf(m.group(1))).append(' ');
    }
    return owners.toString().trim();
  }

  @Test
  public void testEachUserListsWithItsAgencyToken() throws Exception {
    File store = new File(dir, "store");
    assertTrue(new File(store, "bucket/dir").mkdirs());
    File mapping = new File(dir, "mapping");
    // alice is mapped to A by name; bob is mapped to B only through his group gb.
    Files.write(mapping.toPath(), "user:alice=A\ngroup:gb=B\n".getBytes(StandardCharsets.UTF_8));
    Configuration conf = new Configuration();
    conf.set("fs.obs.impl", OBSFileSystem.class.getName());
    conf.set("fs.obs.endpoint", store.getPath());
    conf.set("fs.obs.security.provider", UserDLCatalogCredentialsProvider.class.getName());
    conf.set("fs.obs.auth.agency-mapping.localpath", mapping.getPath());
    UserGroupInformation alice = UserGroupInformation.createUserForTesting("alice", new String[] {"ga"});
    UserGroupInformation bob = UserGroupInformation.createUserForTesting("bob", new String[] {"gb"});

    LogCapturer log = LogCapturer.captureLogs(LoggerFactory.getLogger("com.obs.log.AccessLogger"));
    try {
      assertEquals(0, listAs(alice, conf, log));
      String aliceOwners = owners(log.getOutput());
      // Every request alice made must carry a token owned by agency A, and at least one must
      // appear.
      assertTrue(aliceOwners, aliceOwners.matches("(agency:A ?)+"));
      // Cleared so that bob's check sees only his own requests.
      log.clearOutput();
      assertEquals(0, listAs(bob, conf, log));
      String bobOwners = owners(log.getOutput());
      assertTrue(bobOwners, bobOwners.matches("(agency:B ?)+"));

      // A third listing as alice must add no IAM events, so the provider reuses the token it
      // already got for alice.
      int issued = iam.getEvents().size();
      assertEquals(0, listAs(alice, conf, log));
      assertEquals("a repeated listing asks IAM nothing", issued, iam.getEvents().size());
    } finally {
      log.stopCapturing();
    }
  }

  @Test
  public void testPasswordFlow() throws Exception {
    // Built without default resources, so only the keys set here reach the provider.
    Configuration conf = new Configuration(false);
    conf.set("dlcatalog.user", "u1");
    conf.set("dlcatalog.password", TestEncryptLocalJavaKeyStoreProvider.encrypt("pw1"));
    conf.set("dlcatalog.assumeRole", "A");
    int before = iam.getEvents().size();
    ISecurityKey key = new UserDLCatalogCredentialsProvider(conf).getSecurityKey();
    List<String> events = iam.getEvents().subList(before, iam.getEvents().size());
    // Exactly two calls are expected: a password login for u1, then an assume_role of A that must
    // use the token the login returned.
    assertEquals(events.toString(), 2, events.size());
    assertTrue(events.get(0), events.get(0).startsWith("password user=u1 -> "));
    // Skips the three characters of "-> " to get the token issued by the login.
    String passwordToken = events.get(0).substring(events.get(0).indexOf("-> ") + 3);
    assertTrue(events.get(1), events.get(1).startsWith("assume_role agency=A by " + passwordToken + " -> "));
    assertEquals("agency:A", iam.ownerOf(key.getSecurityToken()));
  }

  @Test
  public void testRefusedAssumeRoleFallsBackToClusterKey() throws Exception {
    Configuration conf = new Configuration(false);
    // Z is not an agency in the users file, so the assume_role is refused and the key must come
    // from cluster_agency.
    conf.set("dlcatalog.assumeRole", "Z");
    ISecurityKey key = new UserDLCatalogCredentialsProvider(conf).getSecurityKey();
    assertEquals("agency:cluster_agency", iam.ownerOf(key.getSecurityToken()));
  }
}
