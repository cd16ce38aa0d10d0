/*
 * Stand-in for the vendor's cipher: hands on to the crypter stand-in (CrypterUtil).
 */
package com.huawei.dlcatalog.util;

import com.huawei.hadoop.security.crypter.CrypterUtil;

public final class DatacraftCipherUtil {
    private DatacraftCipherUtil() {
    }

    public static String decrypt2String(String encrypted) {
        return CrypterUtil.decrypt(encrypted);
    }
}
