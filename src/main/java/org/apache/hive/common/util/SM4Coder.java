package org.apache.hive.common.util;

import com.huawei.crypto.provider.SMS4KeySpec;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public class SM4Coder {
  private static final String ENCRYPT_TYPE = "SMS4";

  private static final String CIPHER_ENCRYPT_TYPE = "SMS4/ECB/PKCS7PADDING";

  private static final int KEY_SIZE = 256;
  
  /**
   * 生成SM4的key
   * @return
   * @throws Exception
   */
  public static byte[] initKey() throws Exception {
    KeyGenerator kgen = KeyGenerator.getInstance(ENCRYPT_TYPE);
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
    SMS4KeySpec newKeySpec = new SMS4KeySpec(encryptionKey);
    SecretKeyFactory kf = SecretKeyFactory.getInstance("SMS4");
    SecretKey newKey = kf.generateSecret(newKeySpec);

    Cipher cipher = Cipher.getInstance(CIPHER_ENCRYPT_TYPE);
    cipher.init(opmode, newKey);

    return cipher.doFinal(byteContent);
  }
  
}
