/*
 * Wraps the local Java keystore credential provider under the scheme encryptlocaljceks. The
 * keystore password comes from a file named by ENCRYPT_PASSWORD_FILE_KEY, and every credential
 * passed in is decrypted with CrypterUtil before it is stored. The constructor copies the
 * configuration, points the standard password-file key at that file and swaps the scheme in the
 * URI. It then delegates every read, write, delete and flush to the wrapped provider.
 */
package com.huawei.hadoop.adapter.security;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.security.alias.CredentialProvider;
import org.apache.hadoop.security.alias.CredentialProviderFactory;
import org.apache.hadoop.security.alias.LocalJavaKeyStoreProvider;

public class EncryptLocalJavaKeyStoreProvider extends CredentialProvider {

    /**
     * URI scheme that Factory accepts; it is also the text replaced in the URI to reach the
     * wrapped provider.
     */
    public static final String SCHEME_NAME = "encryptlocaljceks";
    public static final String ENCRYPT_PASSWORD_FILE_KEY = "hadoop.security.credstore.java-keystore-provider.encrypt-password-file";
    private static final LocalJavaKeyStoreProvider.Factory LOCAL_FACTORY = new LocalJavaKeyStoreProvider.Factory();

    private final CredentialProvider localJavaKeyStoreProvider;

    private EncryptLocalJavaKeyStoreProvider(URI uri, Configuration conf) throws IOException {

        // Works on a copy so that overriding the password-file key below does not change the
        // caller's configuration.
        Configuration newConf = new Configuration(conf);

        // Get encrypt password file path
        String encryptPasswordFileStr = newConf.get(ENCRYPT_PASSWORD_FILE_KEY);
        // The key must be set; the path is used only for its file name.
        File encryptPasswordFile = new File(encryptPasswordFileStr);

        // Replace password-file by the encrypt-password-file in conf
        // Get real password file name instead of full path
        newConf.set(CommonConfigurationKeysPublic.HADOOP_SECURITY_CREDENTIAL_PASSWORD_FILE_KEY, encryptPasswordFile.getName());

        String newURI = StringUtils.replace(uri.toString(), SCHEME_NAME, LocalJavaKeyStoreProvider.SCHEME_NAME);

        localJavaKeyStoreProvider = LOCAL_FACTORY.createProvider(URI.create(newURI), newConf);

    }

    @Override
    public void flush() throws IOException {

        localJavaKeyStoreProvider.flush();
    }

    @Override
    public CredentialProvider.CredentialEntry getCredentialEntry(String name) throws IOException {
        return localJavaKeyStoreProvider.getCredentialEntry(name);
    }

    @Override
    public List<String> getAliases() throws IOException {
        return localJavaKeyStoreProvider.getAliases();
    }

    @Override
    public CredentialProvider.CredentialEntry createCredentialEntry(String name, char[] credential) throws IOException {
        //将加密的password进行解密再存入密码证书库
        String encryptStr = String.valueOf(credential);
        // The incoming credential must be text CrypterUtil can decrypt; only the plaintext reaches
        // the keystore.
        String decryptStr = CrypterUtil.decrypt(encryptStr);

        return localJavaKeyStoreProvider.createCredentialEntry(name, decryptStr.toCharArray());
    }

    @Override
    public void deleteCredentialEntry(String name) throws IOException {

        localJavaKeyStoreProvider.deleteCredentialEntry(name);
    }


    public static class Factory extends CredentialProviderFactory {

        @Override
        public CredentialProvider createProvider(URI providerName, Configuration conf) throws IOException {

            if (SCHEME_NAME.equals(providerName.getScheme())) {
                return new EncryptLocalJavaKeyStoreProvider(providerName, conf);
            }
            // A null result means the URI is not handled here, so provider lookup can go on to
            // other factories.
            return null;
        }
    }
}
