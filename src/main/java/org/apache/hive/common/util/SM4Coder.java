/*
 * SM4 encryption helpers built on the Bouncy Castle provider. initKey makes a random SM4 key,
 * initSecondRoundKey derives a 256-bit AES key from a SecureRandom seeded with a first key, and
 * doCryption runs SM4 in ECB mode with PKCS7 padding in either direction.
 */
package org.apache.hive.common.util;

import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM4Coder {
  private static final String ENCRYPT_TYPE = "SM4";

  private static final String CIPHER_ENCRYPT_TYPE = "SM4/ECB/PKCS7Padding";

  private static final Provider PROVIDER = new BouncyCastleProvider();

  private static final int KEY_SIZE = 256;
  
  /**
   * 生成SM4的key
   * @return
   * @throws Exception
   */
  public static byte[] initKey() throws Exception {
    KeyGenerator kgen = KeyGenerator.getInstance(ENCRYPT_TYPE, PROVIDER);
    SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }
  
  /**
   * 根据原始key生成二次加密key
   * @param firstKey
   * @return
   * @throws Exception
   */
  public static byte[] initSecondRoundKey(byte[] firstKey) throws Exception {
    //采用AES算法随机产生二次加密的key值
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    SecureRandom  secureRandom = SecureRandom.getInstance("SHA1PRNG");
    // Seeds SHA1PRNG before any output is drawn, so the generated key follows from firstKey.
    secureRandom.setSeed(firstKey);
    kgen.init(KEY_SIZE, secureRandom);
    SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }

  /**
   * 加密解密主方法
   * @param byteContent
   * @param encryptionKey
   * @param opmode
   * @return
   * @throws Exception
   */
  public static byte[] doCryption(byte[] byteContent, byte[] encryptionKey, int opmode) throws Exception {
    // encryptionKey is used as raw SM4 key bytes; a length the cipher does not accept makes init
    // throw.
    SecretKey newKey = new SecretKeySpec(encryptionKey, ENCRYPT_TYPE);

    Cipher cipher = Cipher.getInstance(CIPHER_ENCRYPT_TYPE, PROVIDER);
    // opmode is a Cipher mode constant such as Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE;
    // decrypting needs the same key used to encrypt.
    cipher.init(opmode, newKey);

    return cipher.doFinal(byteContent);
  }
  
}
