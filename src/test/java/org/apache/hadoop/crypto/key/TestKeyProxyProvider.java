/*
 * Runs the kmsproxy key provider against one MiniKMS, configured through a kms-site.xml written in
 * setUp with an extjceks key store and Basic authentication handled by
 * BasicTestAuthenticationHandler. uri addresses that server's port for kmsproxy clients, and all
 * clients share cacheDir. client builds a client configuration with an auth type and password, and
 * provider resolves uri through KeyProviderFactory for that configuration. The tests cover an HDFS
 * encryption zone whose NameNode uses the proxy, key creation and rolling, encrypted keys
 * decrypted locally or by the server, SM4 key lengths, and refusal of wrong or unknown
 * authentication.
 */
package org.apache.hadoop.crypto.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.apache.hadoop.crypto.key.kms.server.MiniKMS;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.client.HdfsAdmin;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The kmsproxy provider against a MiniKMS (Hadoop KMS 3.2.4) whose store is extjceks, with Basic
 * authentication.
 */
public class TestKeyProxyProvider {
  private static MiniKMS kms;
  private static URI uri;
  private static File cacheDir;

  @BeforeClass
  public static void setUp() throws Exception {
    File dir = Files.createTempDirectory("kms").toFile();
    Configuration site = new Configuration(false);
    // The store path comes from a file URI, so it is absolute and uses forward slashes.
    site.set("hadoop.kms.key.provider.uri", "extjceks://file@" + new File(dir, "kms.jks").toURI().getPath());
    site.set("hadoop.kms.authentication.type", BasicTestAuthenticationHandler.class.getName());
    site.set("hadoop.kms.authentication.basic.user", "kmsuser");
    site.set("hadoop.kms.authentication.basic.password", "kmspw");
    // MiniKMS reads its configuration from this directory, so the file must be written before the
    // server is built.
    try (Writer w = new FileWriter(new File(dir, "kms-site.xml"))) {
      site.writeXml(w);
    }
    kms = new MiniKMS.Builder().setKmsConfDir(dir).build();
    kms.start();
    // The kmsproxy URI reuses the running server's port and its /kms path.
    uri = new URI("kmsproxy://http@localhost:" + kms.getKMSUrl().getPort() + "/kms");
    cacheDir = Files.createTempDirectory("kmsproxy-cache").toFile();
  }

  @AfterClass
  public static void tearDown() {
    kms.stop();
  }

  private static Configuration client(String auth, String password) {
    // The user name always matches the server's; only the auth type and password vary between
    // callers.
    Configuration conf = new Configuration();
    conf.set(KMSProxyConfigKeys.HADOOP_KMS_PROXY_CACHE_DIR_KEY, cacheDir.getPath());
    conf.set(KMSProxyConfigKeys.HADOOP_KMS_PROXY_AUTH_TYPE_KEY, auth);
    conf.set(KMSProxyConfigKeys.HADOOP_KMS_PROXY_AUTH_BASIC_USERNAME_KEY, "kmsuser");
    conf.set(KMSProxyConfigKeys.HADOOP_KMS_PROXY_AUTH_BASIC_PASSWORD_KEY, password);
    return conf;
  }

  private static KeyProvider provider(Configuration conf) throws IOException {
    return KeyProviderFactory.get(uri, conf);
  }

  @Test
  public void testEncryptionZoneThroughKmsProxy() throws Exception {
    Configuration conf = client("Basic", "kmspw");
    // Exit code 0 from KeyShell means that k1 was created through the proxy.
    assertEquals(0, ToolRunner.run(conf, new KeyShell(),
        new String[] {"create", "k1", "-provider", uri.toString()}));

    Configuration dfsConf = new HdfsConfiguration(conf);
    // The NameNode resolves zone keys through the same kmsproxy URI.
    dfsConf.set("hadoop.security.key.provider.path", uri.toString());
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(dfsConf).numDataNodes(1).build();
    try {
      cluster.waitActive();
      DistributedFileSystem fs = cluster.getFileSystem();
      fs.mkdirs(new Path("/ez"));
      new HdfsAdmin(cluster.getURI(), dfsConf).createEncryptionZone(new Path("/ez"), "k1");
      byte[] data = "colocated secrets".getBytes("UTF-8");
      try (FSDataOutputStream out = fs.create(new Path("/ez/f"))) {
        out.write(data);
      }
      assertArrayEquals(data, DFSTestUtil.readFileAsBytes(fs, new Path("/ez/f")));
      // k1@0 is the first version of k1, so the file's key came from the key created above.
      assertEquals("k1@0", fs.getClient().getFileInfo("/ez/f").getFileEncryptionInfo().getEzKeyVersionName());
    } finally {
      cluster.shutdown();
    }
  }

  @Test
  public void testKeysAndEncryptedKeys() throws Exception {
    Configuration conf = client("Basic", "kmspw");
    KeyProvider keys = provider(conf);
    keys.createKey("k2", new KeyProvider.Options(conf));
    assertTrue(keys.getKeys().contains("k2"));
    // A key created without an explicit cipher gets AES/CTR/NoPadding.
    assertEquals("AES/CTR/NoPadding", keys.getMetadata("k2").getCipher());

    KeyProviderCryptoExtension local = KeyProviderCryptoExtension.createKeyProviderCryptoExtension(keys);
    EncryptedKeyVersion ekv = local.generateEncryptedKey("k2");
    byte[] dek = local.decryptEncryptedKey(ekv).getMaterial();
    // With the local decryptor off, decryption goes to the server, and it must still yield the
    // same key material as the local path.
    conf.setBoolean(KMSProxyConfigKeys.HADOOP_KMS_PROXY_USE_LOCAL_DECRYPTOR_KEY, false);
    KeyProviderCryptoExtension remote = KeyProviderCryptoExtension.createKeyProviderCryptoExtension(provider(conf));
    assertArrayEquals(dek, remote.decryptEncryptedKey(ekv).getMaterial());
    EncryptedKeyVersion ekv2 = remote.generateEncryptedKey("k2");
    byte[] dek2 = remote.decryptEncryptedKey(ekv2).getMaterial();

    remote.rollNewVersion("k2");
    // The roll adds a second version, k2@1.
    assertEquals(2, remote.getKeyVersions("k2").size());
    List<EncryptedKeyVersion> batch = new ArrayList<>(Arrays.asList(ekv, ekv2));
    // Re-encryption updates the list entries in place to the newest version, while each decrypted
    // key stays the same as before.
    remote.reencryptEncryptedKeys(batch);
    assertEquals("k2@1", batch.get(0).getEncryptionKeyVersionName());
    assertEquals("k2@1", batch.get(1).getEncryptionKeyVersionName());
    assertArrayEquals(dek, remote.decryptEncryptedKey(batch.get(0)).getMaterial());
    assertArrayEquals(dek2, remote.decryptEncryptedKey(batch.get(1)).getMaterial());
  }

  @Test
  public void testSm4KeysOnly128Bits() throws Exception {
    Configuration conf = client("Basic", "kmspw");
    conf.setBoolean(KMSProxyConfigKeys.HADOOP_KMS_PROXY_USE_LOCAL_DECRYPTOR_KEY, false);
    KeyProvider keys = provider(conf);
    // SM4 is accepted at 128 bits, while 256 bits must fail with the server's message.
    keys.createKey("s1", new KeyProvider.Options(conf).setCipher("SM4/CTR/NoPadding").setBitLength(128));
    assertEquals("SM4/CTR/NoPadding", keys.getMetadata("s1").getCipher());
    try {
      keys.createKey("s2", new KeyProvider.Options(conf).setCipher("SM4/CTR/NoPadding").setBitLength(256));
      fail("a 256-bit SM4 key must be refused");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("SM4 only supports 128bit key length."));
    }
  }

  @Test
  public void testAuthentication() throws Exception {
    // Both a wrong password and no authentication must fail with 401 in the message.
    for (Configuration conf : new Configuration[] {client("Basic", "wrong"), client("None", "")}) {
      try {
        provider(conf).getKeys();
        fail("no access without the right credentials");
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("401"));
      }
    }
    try {
      // An unsupported auth type is refused when the provider is created, and the message names
      // the type.
      provider(client("Digest", ""));
      fail("an unknown auth type must be refused");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("Digest"));
    }
  }
}
