/*
 * Stand-in for the vendor's crypter library, which no registry serves. It decrypts for real:
 * AES/CBC/PKCS5Padding under the hex key in the system property "crypter.key" (16, 24 or 32
 * bytes). The input is hex text: the 16-byte IV followed by the ciphertext.
 */
package com.huawei.hadoop.security.crypter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CrypterUtil {
    private static final int IV_LENGTH = 16;

    private CrypterUtil() {
    }

    public static String decrypt(String encrypted) {
        String key = System.getProperty("crypter.key");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("No key: set the system property crypter.key");
        }
        byte[] data = hex(encrypted);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted text too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(key), "AES"),
                new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hex(String text) {
        if (text == null || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("Not hex text");
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
