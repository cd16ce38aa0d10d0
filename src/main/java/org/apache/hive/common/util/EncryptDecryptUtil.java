package org.apache.hive.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SM4 encryption of passwords as Base64 text. The key is the first 16 bytes of
 * SM4Coder.initSecondRoundKey(secret); decrypt uses the process secret, the text of the
 * .secret.key file in the user's home directory on the default file system.
 */
public class EncryptDecryptUtil {
  private static final Logger LOG = LoggerFactory.getLogger(EncryptDecryptUtil.class);

  private static final int SM4_KEY_LENGTH = 16;

  private static byte[] key(String secret) throws Exception {
    // copyOf keeps the first 16 bytes of the round key, or pads it with zero bytes if it is
    // shorter.
    return Arrays.copyOf(SM4Coder.initSecondRoundKey(secret.getBytes(StandardCharsets.UTF_8)), SM4_KEY_LENGTH);
  }

  public static String encrypt(String plain, String secret) {
    try {
      // Encrypt takes the secret from the caller, but decrypt reads it from the key file. Text
      // decrypts only if both are the same string.
      return Base64.getEncoder().encodeToString(
          SM4Coder.doCryption(plain.getBytes(StandardCharsets.UTF_8), key(secret), Cipher.ENCRYPT_MODE));
    } catch (Exception e) {
      LOG.error("Failed to encrypt.", e);
      // Failures are logged and return null rather than throwing, so callers must check for null.
      return null;
    }
  }

  public static String decrypt(String cipherText) {
    try {
      Configuration conf = new Configuration();
      FileSystem fs = FileSystem.get(conf);
      // Every call reads the key file again, from the default file system of a new Configuration.
      byte[] secret = HDFSUtils.readSecretKeyFile(new Path(fs.getHomeDirectory(), TokenEncryptUtil.SECRET_KEY), conf);
      if (secret == null) {
        LOG.error("No secret key file in the home directory.");
        return null;
      }
      byte[] plain = SM4Coder.doCryption(Base64.getDecoder().decode(cipherText),
          key(new String(secret, StandardCharsets.UTF_8)), Cipher.DECRYPT_MODE);
      return new String(plain, StandardCharsets.UTF_8);
    } catch (Exception e) {
      LOG.error("Failed to decrypt.", e);
      return null;
    }
  }
}
