/*
 * Key provider for URIs with the extjceks scheme that keeps keys in an ordinary Java keystore
 * provider built from the same URI under the jceks scheme. Every key store operation shown is
 * forwarded to that wrapped provider; only key generation runs here, where an SM4 CTR cipher name
 * is accepted and served by the AES CTR generator at 128 bits. Its Factory returns an instance
 * only for the extjceks scheme.
 */
package org.apache.hadoop.crypto.key;

import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * Extended JavaKeyStoreProvider,
 * use the schema name: "extjceks" to support more algorithms.
 */
public class ExtendedJavaKeyStoreProvider extends KeyProvider{
  /** Schema name of extjceks. */
  public static final String SCHEME_NAME = "extjceks";

  private static final String SM4_ALGORITHM = "SM4/CTR/NoPadding";
  private static final int SM4_KEY_SIZE = 128;
  private static final String AES_ALGORITHM = "AES/CTR/NoPadding";

  private final KeyProvider javaKeyStoreProvider;

  public ExtendedJavaKeyStoreProvider(URI uri, Configuration conf) throws IOException{
    super( conf );
    String newUri = StringUtils.replaceOnce( uri.toString(), SCHEME_NAME, JavaKeyStoreProvider.SCHEME_NAME );
    JavaKeyStoreProvider.Factory javaKeyStoreProviderFactory = new JavaKeyStoreProvider.Factory();
    javaKeyStoreProvider = javaKeyStoreProviderFactory.createProvider( URI.create( newUri ), conf );
  }

  @Override
  protected byte[] generateKey(int size, String algorithm) throws NoSuchAlgorithmException{
    String newAlgorithm = algorithm;
    // SM4 requests must ask for exactly 128 bits; any other size fails before generation, and
    // other cipher names pass through unchanged.
    if (SM4_ALGORITHM.equals( algorithm )) {
      if (size != SM4_KEY_SIZE) {
        throw new IllegalArgumentException( "SM4 only supports 128bit key length." );
      }
      newAlgorithm = AES_ALGORITHM;
    }
    return super.generateKey( size, newAlgorithm );
  }

  @Override
  public KeyVersion getKeyVersion(String versionName) throws IOException{
    return javaKeyStoreProvider.getKeyVersion( versionName );
  }

  @Override
  public List<String> getKeys() throws IOException{
    return javaKeyStoreProvider.getKeys();
  }

  @Override
  public List<KeyVersion> getKeyVersions(String name) throws IOException{
    return javaKeyStoreProvider.getKeyVersions( name );
  }

  @Override
  public Metadata getMetadata(String name) throws IOException{
    return javaKeyStoreProvider.getMetadata( name );
  }

  @Override
  public KeyVersion createKey(String name, byte[] material, Options options) throws IOException{
    return javaKeyStoreProvider.createKey( name, material, options );
  }

  @Override
  public void deleteKey(String name) throws IOException{
    javaKeyStoreProvider.deleteKey( name );
  }

  @Override
  public KeyVersion rollNewVersion(String name, byte[] material) throws IOException{
    return javaKeyStoreProvider.rollNewVersion( name, material );
  }

  @Override
  public void flush() throws IOException{
    javaKeyStoreProvider.flush();
  }

  /**
   * The factory to create ExtendedJavaKeyStoreProvider,
   * which is used by KeyProviderFactory.
   */
  public static class Factory extends KeyProviderFactory{
    @Override
    public KeyProvider createProvider(URI providerName, Configuration conf) throws IOException{
      if (SCHEME_NAME.equals( providerName.getScheme() )) {
        return new ExtendedJavaKeyStoreProvider( providerName, conf );
      }
      // Null tells the caller this factory does not handle the URI's scheme.
      return null;
    }
  }
}
