/*
 * Tests that EncryptLocalJavaKeyStoreProvider decrypts the value given to credential create before
 * storing it. setUp sets crypter.key, writes ks.password to the class-path directory of a
 * SiteFiles, and points the provider's password-file key at a path ending in that name. encrypt
 * builds the hex text the tests pass in. tearDown restores the class loader and clears the
 * property.
 */
package com.huawei.hadoop.adapter.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.huawei.hadoop.SiteFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.alias.CredentialProviderFactory;
import org.apache.hadoop.security.alias.CredentialShell;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "hadoop credential create" into an encryptlocaljceks store, read back through
 * Configuration.getPassword.
 */
public class TestEncryptLocalJavaKeyStoreProvider {
  /**
   * Thirty-two hex digits. encrypt parses them into the 16-byte AES key, and the same text is set
   * as crypter.key, also by the credentials provider test.
   */
  public static final String KEY = "000102030405060708090a0b0c0d0e0f";
  private SiteFiles site;
  private Configuration conf;
  private String store;

  @Before
  public void setUp() throws Exception {
    System.setProperty("crypter.key", KEY);
    site = new SiteFiles();
    File dir = Files.createTempDirectory("creds").toFile();
    // Only the file name counts: the password is looked up on the class path.
    Files.write(new File(site.getDir(), "ks.password").toPath(), "storepass".getBytes(StandardCharsets.US_ASCII));
    conf = new Configuration();
    conf.set(EncryptLocalJavaKeyStoreProvider.ENCRYPT_PASSWORD_FILE_KEY, "/etc/somewhere/ks.password");
    // The scheme followed by "file" and the absolute path of a new store in a fresh directory.
    store = "encryptlocaljceks://file" + new File(dir, "p.jceks").getPath();
  }

  @After
  public void tearDown() {
    site.close();
    System.clearProperty("crypter.key");
  }

  /** The text CrypterUtil decrypts to plain under KEY. */
  public static String encrypt(String plain) throws Exception {
    byte[] iv = new byte[16];
    for (int i = 0; i < iv.length; i++) {
      // IV byte i is i × 7, so byte 3 is 21; a fixed IV makes the output the same on every run.
      iv[i] = (byte) (i * 7);
    }
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    byte[] key = new byte[16];
    for (int i = 0; i < 16; i++) {
      // Each pair of hex digits becomes one key byte, so 32 digits give 16 bytes.
      key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
    }
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    // The result is the IV in hex followed by the ciphertext in hex. For "s3cret", 6 bytes pad to
    // one 16-byte block, giving 64 hex digits in all.
    StringBuilder hex = new StringBuilder();
    for (byte b : iv) {
      hex.append(String.format("%02x", b));
    }
    for (byte b : ct) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  @Test
  public void testStoresTheDecryptedValue() throws Exception {
    assertEquals(0, ToolRunner.run(conf, new CredentialShell(),
        new String[] {"create", "db.pw", "-value", encrypt("s3cret"), "-provider", store}));

    // Copied from conf, so the password-file setting carries over to the reader.
    Configuration reader = new Configuration(conf);
    reader.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH, store);
    assertArrayEquals("s3cret".toCharArray(), reader.getPassword("db.pw"));

    // A plain localjceks provider, given the standard password-file key, reads the same file. This
    // proves the stored entry is the decrypted "s3cret".
    Configuration local = new Configuration();
    local.set("hadoop.security.credstore.java-keystore-provider.password-file", "ks.password");
    local.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH, store.replace("encryptlocaljceks", "localjceks"));
    assertArrayEquals("s3cret".toCharArray(), local.getPassword("db.pw"));
  }

  @Test
  public void testValueThatDoesNotDecryptIsNotStored() throws Exception {
    // "not-hex" cannot be decrypted, so the create must exit non-zero.
    assertNotEquals(0, ToolRunner.run(conf, new CredentialShell(),
        new String[] {"create", "db.pw", "-value", "not-hex", "-provider", store}));
    Configuration reader = new Configuration(conf);
    reader.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH, store);
    reader.setBoolean(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH + ".fallback", false);
    // The provider is opened on the store directly, and it must hold no entry for db.pw.
    assertNull(new EncryptLocalJavaKeyStoreProvider.Factory()
        .createProvider(new java.net.URI(store), reader).getCredentialEntry("db.pw"));
  }
}
