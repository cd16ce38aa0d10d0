/*
 * Builds a one-datanode MiniDFSCluster once, writes a core-site.xml that points the default file
 * system at it, and only then creates the shared conf. It also stores the key file that the
 * encryption helpers read, under the user's home directory. The tests use that conf for metastore
 * JDBC connections with plain, encrypted and undecryptable passwords, and for SSL system
 * properties from encrypted passwords. They also cover credential tokens, HDFS directory
 * permissions and key files, the SM4 coder, and two Calcite utilities. tearDown removes the site
 * file and then stops the cluster.
 */
package org.apache.hive.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.SiteFiles;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.calcite.util.IntList;
import org.apache.calcite.util.NameMap;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Hive helpers on a MiniDFSCluster (the default file system through core-site.xml) and the
 * PostgreSQL that .ci/run starts; the Calcite helpers.
 */
public class TestHiveHelpers {
  /**
   * This value is both the content of the key file written in setUp and the key the tests encrypt
   * with, so the checks hold only if the helpers decrypt with the key read from that file.
   */
  private static final String SECRET = "process-secret";
  private static MiniDFSCluster cluster;
  private static SiteFiles site;
  private static Configuration conf;

  @BeforeClass
  public static void setUp() throws Exception {
    cluster = new MiniDFSCluster.Builder(new HdfsConfiguration()).numDataNodes(1).build();
    // Blocks until the datanode has registered, so the file writes below have somewhere to go.
    cluster.waitActive();
    site = new SiteFiles();
    site.write("core-site.xml", "fs.defaultFS", cluster.getFileSystem().getUri().toString());
    conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);
    // The key file goes at the home directory plus TokenEncryptUtil.SECRET_KEY, the location the
    // decrypting helpers are expected to read.
    HDFSUtils.createHDFSFile(new Path(fs.getHomeDirectory(), TokenEncryptUtil.SECRET_KEY).toString(),
        SECRET.getBytes(StandardCharsets.UTF_8), conf, true);
  }

  @AfterClass
  public static void tearDown() {
    site.close();
    cluster.shutdown();
  }

  /**
   * The JDBC URL comes from the system property test.jdbc.url and the user is always "hive"; the
   * password is used as given, plain or encrypted.
   */
  private static HiveConf hiveConf(String password) {
    HiveConf hc = new HiveConf();
    hc.setVar(HiveConf.ConfVars.METASTORECONNECTURLKEY, System.getProperty("test.jdbc.url"));
    hc.setVar(HiveConf.ConfVars.METASTORE_CONNECTION_USER_NAME, "hive");
    hc.setVar(HiveConf.ConfVars.METASTOREPWD, password);
    return hc;
  }

  /**
   * Opens a connection, runs "select 1" and returns the first column of the first row, failing if
   * there is no row; try-with-resources closes the result set and then the connection.
   */
  private static int selectOne(HiveConf hc) throws Exception {
    try (Connection c = DBServiceUtils.createJDBCCOnnection(hc);
         ResultSet rs = c.createStatement().executeQuery("select 1")) {
      assertTrue(rs.next());
      return rs.getInt(1);
    }
  }

  @Test
  public void testMetastoreConnection() throws Exception {
    assertEquals(1, selectOne(hiveConf("hivepw")));

    HiveConf encrypted = hiveConf(EncryptDecryptUtil.encrypt("hivepw", SECRET));
    // With decoding enabled, the helper decrypts the password before connecting, so this succeeds
    // only if decryption yields "hivepw".
    encrypted.setBoolean(DBServiceUtils.METASTORE_CONNECTION_DECODE_ENABLE, true);
    assertEquals(1, selectOne(encrypted));

    HiveConf broken = hiveConf("not-encrypted-text");
    broken.setBoolean(DBServiceUtils.METASTORE_CONNECTION_DECODE_ENABLE, true);
    long start = System.currentTimeMillis();
    try {
      DBServiceUtils.createJDBCCOnnection(broken);
      fail("a password that does not decrypt must fail");
    } catch (SQLException e) {
      // The SQLException must come within 5000 ms of the call, timed from just before it, so a
      // password that cannot be decrypted has to fail fast.
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
  }

  @Test
  public void testSslPropertiesTakeDecryptedPasswords() {
    // The helper writes JVM-wide javax.net.ssl properties. A clone of all system properties is
    // restored in finally so they do not leak into other tests, even when an assert fails.
    Properties saved = (Properties) System.getProperties().clone();
    try {
      Configuration c = new Configuration(conf);
      c.setBoolean(DBServiceUtils.METASTORE_RDB_SSL_ENABLED, true);
      c.setBoolean(DBServiceUtils.METASTORE_RDB_DECODE_ENABLE, true);
      c.set(DBServiceUtils.METASTORE_RDB_CERT_TRUSTSTORE_PATH, "/etc/trust.jks");
      c.set(DBServiceUtils.METASTORE_RDB_TRUST_STORE_PASSWORD, EncryptDecryptUtil.encrypt("trustpw", SECRET));
      c.set(DBServiceUtils.METASTORE_RDB_KEY_STORE_PASSWORD, EncryptDecryptUtil.encrypt("keypw", SECRET));
      Properties props = new Properties();
      // The "ssl" flag goes into props, while the trust-store path and the decrypted passwords go
      // into system properties, as the asserts below check.
      DBServiceUtils.setSaslProperties(props, c);
      assertEquals("true", props.getProperty("ssl"));
      assertEquals("/etc/trust.jks", System.getProperty("javax.net.ssl.trustStore"));
      assertEquals("trustpw", System.getProperty("javax.net.ssl.trustStorePassword"));
      assertEquals("keypw", System.getProperty("javax.net.ssl.keyStorePassword"));
    } finally {
      System.setProperties(saved);
    }
  }

  @Test
  public void testPasswordTokens() throws Exception {
    JobConf plain = new JobConf(conf);
    TokenEncryptUtil.addToCredentialsIfRequired(plain, "t1", "pw");
    // Without rdb.table.secretkey, the credential holds the password unchanged.
    assertEquals("pw", TokenEncryptUtil.extractSecretToken(plain.getCredentials(), "t1"));

    JobConf secret = new JobConf(conf);
    secret.setBoolean("rdb.table.secretkey", true);
    TokenEncryptUtil.addToCredentialsIfRequired(secret, "t1", "pw");
    String stored = TokenEncryptUtil.extractSecretToken(secret.getCredentials(), "t1");
    assertNotEquals("pw", stored);
    // The stored value must equal "pw" encrypted under the key that extracRDBToken reads from the
    // same credentials. This equality needs encryption with one key to give the same text each
    // time.
    assertEquals(EncryptDecryptUtil.encrypt("pw", TokenEncryptUtil.extracRDBToken(secret.getCredentials())), stored);
  }

  @Test
  public void testHdfsDirectoriesAndKeyFiles() throws Exception {
    FileSystem fs = FileSystem.get(conf);
    fs.mkdirs(new Path("/p"), new FsPermission((short) 0700));
    // mkdirs masks the requested permission with the umask, so setPermission sets 0700 on /p
    // explicitly.
    fs.setPermission(new Path("/p"), new FsPermission((short) 0700));
    assertTrue(HDFSUtils.mkdir("/p/inherit", conf, true));
    // With the flag true, the new directory takes its parent's 0700.
    assertEquals((short) 0700, fs.getFileStatus(new Path("/p/inherit")).getPermission().toShort());
    assertTrue(HDFSUtils.mkdir("/p/plain", conf, false));
    // With the flag false, it gets the default 0777 masked by umask 022, which is 0755.
    assertEquals((short) 0755, fs.getFileStatus(new Path("/p/plain")).getPermission().toShort());

    HDFSUtils.createHDFSFile("/p/key", new byte[] {1, 2, 3}, conf);
    assertArrayEquals(new byte[] {1, 2, 3}, HDFSUtils.readSecretKeyFile(new Path("/p/key"), conf));
    // A missing key file gives null rather than an exception.
    assertNull(HDFSUtils.readSecretKeyFile(new Path("/p/missing"), conf));
  }

  @Test
  public void testSm4() throws Exception {
    byte[] sample = StringUtils.hexStringToByte("0123456789abcdeffedcba9876543210");
    byte[] cipher = SM4Coder.doCryption(sample, sample, Cipher.ENCRYPT_MODE);
    // The same bytes serve as key and data; only the first 16 bytes of the output are compared
    // with the fixed hex value.
    assertEquals("681edf34d206965e86b3e94f536e4246", StringUtils.byteToHexString(Arrays.copyOf(cipher, 16)));
    // decrypt takes no key, so this round trip works only if it uses the same key that SECRET
    // passed to encrypt.
    assertEquals("s3cret", EncryptDecryptUtil.decrypt(EncryptDecryptUtil.encrypt("s3cret", SECRET)));
  }

  @Test
  public void testCalciteHelpers() {
    NameMap<Integer> map = new NameMap<>();
    map.put("Emp", 1);
    map.put("EMP", 2);
    map.put("dept", 3);
    // Case-insensitive lookup of "emp" matches both "Emp" and "EMP", so 2; case-sensitive lookup
    // matches neither, so 0; "dept" never matches.
    assertEquals(2, map.range("emp", false).size());
    assertEquals(0, map.range("emp", true).size());

    IntList list = new IntList();
    list.add(4);
    list.add(2);
    // The immutable copy keeps insertion order, so 4 comes before 2.
    assertEquals(Arrays.asList(4, 2), list.asImmutable());
  }
}
