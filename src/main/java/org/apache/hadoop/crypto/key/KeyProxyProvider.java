/*
 * Provides a Hadoop KeyProvider with the crypto extension that sends key management to a remote
 * KMS-style REST service through HttpUtils; the nested Factory creates it for "kmsproxy" URIs.
 * Read operations use GET requests. Create, roll, decrypt and re-encrypt operations POST JSON that
 * is built in a reusable per-thread map. Encrypted keys are fetched in batches and handed out one
 * at a time from a short-lived per-thread cache. Decryption runs either on the server or locally,
 * using cached key versions, cached metadata and a CryptoCodec per cipher. The constructor sets up
 * the HTTP client and close() releases it.
 */
package org.apache.hadoop.crypto.key;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.CryptoCodec;
import org.apache.hadoop.crypto.Decryptor;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension.EncryptedKeyVersion;
import org.apache.hadoop.crypto.key.kms.KMSRESTConstants;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.util.KMSUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.base.Preconditions;
import org.spark_project.guava.base.Throwables;
import org.spark_project.guava.cache.Cache;
import org.spark_project.guava.cache.CacheBuilder;
import org.spark_project.guava.cache.CacheLoader;
import org.spark_project.guava.cache.LoadingCache;

public class KeyProxyProvider extends KeyProvider
    implements KeyProviderCryptoExtension.CryptoExtension {
  /**
   * Factory.createProvider builds this provider only when the URI scheme equals this value.
   */
  public static final String SCHEME_NAME = "kmsproxy";

  /**
   * A fetched batch of encrypted keys is dropped 5 seconds after it is written, even if some of
   * its keys were never handed out.
   */
  public static final long ENCRYPTED_KEY_CACHE_TIME_MS = 5000L;
  /**
   * Key versions and metadata stay cached for 10 minutes after their last access; only local
   * decryption reads these caches.
   */
  public static final long KEY_VERSION_CACHE_TIME_MS = 600_000;
  public static final long KEY_METADATA_CACHE_TIME_MS = 600_000;
  private static final Logger LOG =
      LoggerFactory.getLogger(KeyProxyProvider.class);
  private final Configuration conf;

  /**
   * Read once at construction; decryptEncryptedKey uses it to choose between local and remote
   * decryption.
   */
  private final boolean useLocalDecryptor;
  /**
   * Number of keys requested per generate call: cache size times low watermark, truncated. For
   * example, 500 * 0.3 gives 150, and 10 * 0.25 = 2.5 gives 2.
   */
  private final int generateEekNum;

  /**
   * Each thread has its own cache, so a batch and its CacheKeys cursor are used only by the thread
   * that fetched it; other threads fetch their own batches.
   */
  private final ThreadLocal<Cache<String, CacheKeys>> encryptedKeyCache =
      ThreadLocal.withInitial(() -> {
        return CacheBuilder.newBuilder()
            .expireAfterWrite(ENCRYPTED_KEY_CACHE_TIME_MS,
                TimeUnit.MILLISECONDS)
            .build();
      });

  /**
   * Scratch map for building request bodies; initMap clears it, so a body must be serialised
   * before the same thread calls initMap again.
   */
  private final ThreadLocal<Map<String, Object>> localMap =
      new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
          return new HashMap<>();
        }
      };

  /**
   * On a miss, the loader calls the remote getKeyVersion, so each key version name costs one HTTP
   * request per expiry window.
   */
  private final LoadingCache<String, KeyVersion> keyVersionCache =
      CacheBuilder.newBuilder()
          .expireAfterAccess(KEY_VERSION_CACHE_TIME_MS, TimeUnit.MILLISECONDS)
          .build(new CacheLoader<String, KeyVersion>() {

            @Override
            public KeyVersion load(String versionName)
                throws IOException {
              return getKeyVersion(versionName);
            }
          });

  /**
   * On a miss, the loader calls the remote getMetadata for the key name.
   */
  private final LoadingCache<String, Metadata> keyMetaCache =
      CacheBuilder.newBuilder()
          .expireAfterAccess(KEY_METADATA_CACHE_TIME_MS, TimeUnit.MILLISECONDS)
          .build(new CacheLoader<String, Metadata>() {

            @Override
            public Metadata load(String key) throws IOException {
              return getMetadata(key);
            }
          });

  /**
   * Caches codecs by cipher suite name, so a Configuration copy and codec lookup happen only the
   * first time each cipher is seen.
   */
  private final Map<String, CryptoCodec> cryptoCodecMap =
      new ConcurrentHashMap<>();

  /**
   * If the HTTP client cannot be set up, the error is logged and Throwables.propagate rethrows it
   * wrapped in a RuntimeException, so construction fails.
   */
  public KeyProxyProvider(URI uri, Configuration conf) {
    super(conf);

    try {
      HttpUtils.initHttpClient(uri, conf);
    } catch (NoSuchAlgorithmException | KeyManagementException
        | MalformedURLException e) {
      LOG.error("Failed to init HttpClient. ", e);
      Throwables.propagate(e);
    }

    this.conf = conf;

    useLocalDecryptor =
        conf.getBoolean(KMSProxyConfigKeys.HADOOP_KMS_PROXY_USE_LOCAL_DECRYPTOR_KEY,
            KMSProxyConfigKeys.HADOOP_KMS_PROXY_USE_LOCAL_DECRYPTOR_DEFAULT);

    int numValues = conf.getInt(
        KMSProxyConfigKeys.KMS_KEY_CACHE_SIZE, KMSProxyConfigKeys.KMS_KEY_CACHE_SIZE_DEFAULT);
    float lowWatermark = conf.getFloat(
        KMSProxyConfigKeys.KMS_KEY_CACHE_LOW_WATERMARK,
        KMSProxyConfigKeys.KMS_KEY_CACHE_LOW_WATERMARK_DEFAULT
    );

    generateEekNum = (int) (numValues * lowWatermark);
  }

  /**
   * Returns the calling thread's map emptied, which discards any fields left from the previous
   * request on that thread.
   */
  private Map<String, Object> initMap() {
    Map<String, Object> map = localMap.get();
    map.clear();
    return map;
  }

  /**
   * Null values are skipped, so the JSON leaves out the field instead of sending null; an int such
   * as the bit length is boxed and always present.
   */
  private <K, V> void putMap(Map<K, V> map, K key, V value) {
    if (value == null) {
      return;
    }
    map.put(key, value);
  }

  /**
   * Overload chosen for byte[] arguments: key material and IVs are sent as Base64 strings, not as
   * JSON arrays.
   */
  private void putMap(Map<String, Object> map, String key, byte[] value) {
    if (value == null) {
      return;
    }
    map.put(key, Base64.encodeBase64String(value));
  }


  /**
   * Copies the configuration and overrides the cipher suite key, so CryptoCodec.getInstance
   * returns a codec for the key's own cipher rather than the configured default.
   */
  private CryptoCodec getCryptoCodec(String cipher) {
    CryptoCodec codec = cryptoCodecMap.get(cipher);
    if (codec != null) {
      return codec;
    }
    Configuration newConf = new Configuration(conf);
    newConf.set(CommonConfigurationKeysPublic.HADOOP_SECURITY_CRYPTO_CIPHER_SUITE_KEY, cipher);
    codec = CryptoCodec.getInstance(newConf);
    cryptoCodecMap.put(cipher, codec);
    return codec;
  }

  @Override
  public KeyVersion getKeyVersion(String versionName) throws IOException {
    Response response = HttpUtils.httpGet("keyversion/" + versionName);
    Map map = HttpUtils.fromResponseJson(response);
    return KMSUtil.parseJSONKeyVersion(map);
  }

  @Override
  public List<String> getKeys() throws IOException {
    Response response = HttpUtils.httpGet(KMSRESTConstants.KEYS_NAMES_RESOURCE);
    HttpUtils.checkResponse(response);
    return HttpUtils.fromResponseJson(response, List.class);
  }

  @Override
  public List<KeyVersion> getKeyVersions(String name) throws IOException {
    // Each element of the JSON array is parsed as one key version, keeping the server's order.
    Response response = HttpUtils.httpGet("key/" + name + "/_versions");
    HttpUtils.checkResponse(response);
    List<Map> allVersions = HttpUtils.fromResponseJson(response, List.class);
    List<KeyVersion> allKeyVersions =
        Lists.newArrayListWithCapacity(allVersions.size());
    for (Map map : allVersions) {
      allKeyVersions.add(KMSUtil.parseJSONKeyVersion(map));
    }
    return allKeyVersions;
  }

  @Override
  public Metadata getMetadata(String name) throws IOException {
    Response response = HttpUtils.httpGet("key/" + name + "/_metadata");
    Map map = HttpUtils.fromResponseJson(response);
    return KMSUtil.parseJSONMetadata(map);
  }

  @Override
  public KeyVersion createKey(String name, Options options)
      throws IOException {
    return createKey(name, null, options);
  }

  @Override
  public KeyVersion createKey(String name, byte[] material, Options options)
      throws IOException {
    // Material is null when called through the two-argument overload, so the material field is
    // then left out; attributes are sent only when the map is non-empty.
    Map<String, Object> map = initMap();

    putMap(map, KMSRESTConstants.NAME_FIELD, name);
    putMap(map, KMSRESTConstants.CIPHER_FIELD, options.getCipher());
    putMap(map, KMSRESTConstants.LENGTH_FIELD, options.getBitLength());
    putMap(map, KMSRESTConstants.MATERIAL_FIELD, material);
    putMap(map, KMSRESTConstants.DESCRIPTION_FIELD, options.getDescription());

    Map<String, String> attributes = options.getAttributes();
    if (attributes != null && !attributes.isEmpty()) {
      putMap(map, KMSRESTConstants.ATTRIBUTES_FIELD, attributes);
    }

    byte[] json = HttpUtils.toJson(map);

    Response response = HttpUtils.httpPost(KMSRESTConstants.KEYS_RESOURCE, json);
    // Creation is expected to return HTTP_CREATED rather than the default success status.
    Map responseMap = HttpUtils.fromResponseJson(response, Constants.HTTP_CREATED);
    return KMSUtil.parseJSONKeyVersion(responseMap);
  }

  @Override
  public void deleteKey(String name) throws IOException {
    Response response = HttpUtils.httpDelete("key/" + name);
    HttpUtils.checkResponse(response);
  }

  @Override
  public KeyVersion rollNewVersion(String name)
      throws IOException {
    return rollNewVersion(name, null);
  }

  @Override
  public KeyVersion rollNewVersion(String name, byte[] material)
      throws IOException {
    Map<String, Object> map = initMap();
    // With null material, the body is an empty JSON object.
    putMap(map, KMSRESTConstants.MATERIAL_FIELD, material);

    byte[] json = HttpUtils.toJson(map);

    Response response = HttpUtils.httpPost("key/" + name, json);
    Map responseMap = HttpUtils.fromResponseJson(response);
    return KMSUtil.parseJSONKeyVersion(responseMap);
  }

  @Override
  public void flush() throws IOException {

  }

  @Override
  public void warmUpEncryptedKeys(String... keyNames) throws IOException {

  }

  @Override
  public void drain(String keyName) {

  }

  /**
   * Serves the next unused key from this thread's batch if one is present; otherwise it fetches a
   * new batch of generateEekNum keys, caches it and returns the batch's first entry. For example,
   * with a batch of 150, the first call returns entry 0 and the next 149 calls within 5 seconds
   * are served without HTTP.
   */
  @Override
  public EncryptedKeyVersion generateEncryptedKey(String encryptionKeyName)
      throws IOException, GeneralSecurityException {
    Cache<String, CacheKeys> cache = encryptedKeyCache.get();
    CacheKeys cacheKeys = cache.getIfPresent(encryptionKeyName);
    if (cacheKeys != null) {
      Map key = cacheKeys.next();
      if (key != null) {
        return KMSUtil.parseJSONEncKeyVersion(encryptionKeyName, key);
      }
    }

    // Fetch a batch of encrypted keys and hand them out one by one
    Response response = HttpUtils.httpGet(
        "key/" + encryptionKeyName + "/_eek?eek_op=generate&num_keys="
            + generateEekNum);
    HttpUtils.checkResponse(response);

    List<Map> keys = HttpUtils.fromResponseJson(response, List.class);

    CacheKeys newKeys = new CacheKeys(keys);
    Map first = newKeys.next();
    // The first key is taken before caching, so the cached cursor starts at index 1 and that key
    // is never handed out twice.
    cache.put(encryptionKeyName, newKeys);

    // If the server returns an empty list, first is null and keys.get(0) throws
    // IndexOutOfBoundsException.
    return KMSUtil.parseJSONEncKeyVersion(encryptionKeyName,
        first != null ? first : keys.get(0));
  }

  /**
   * Decrypts the encrypted material with the encryption key and an IV derived from the stored IV,
   * using direct buffers sized to the material. The output has the same length as the input, and
   * the result is named with the EK version name.
   */
  private KeyVersion decryptEncryptedKey(Decryptor decryptor,
      KeyVersion encryptionKey, EncryptedKeyVersion encryptedKeyVersion)
      throws IOException, GeneralSecurityException {
    byte[] encryptionIV = EncryptedKeyVersion.deriveIV(
        encryptedKeyVersion.getEncryptedKeyIv());

    decryptor.init(encryptionKey.getMaterial(), encryptionIV);

    KeyVersion encryptedKV = encryptedKeyVersion.getEncryptedKeyVersion();

    int keyLen = encryptedKV.getMaterial().length;
    ByteBuffer bbIn = ByteBuffer.allocateDirect(keyLen);
    ByteBuffer bbOut = ByteBuffer.allocateDirect(keyLen);
    bbIn.put(encryptedKV.getMaterial());
    // Flipping sets the limit to keyLen and the position to 0, so the decryptor reads exactly the
    // copied material.
    bbIn.flip();
    decryptor.decrypt(bbIn, bbOut);

    // Flips the output buffer so get reads the bytes the decryptor wrote, starting at position 0.
    bbOut.flip();
    byte[] decryptedKey = new byte[keyLen];
    bbOut.get(decryptedKey);

    return new KeyVersion(encryptionKey.getName(),
        KeyProviderCryptoExtension.EK, decryptedKey);
  }

  private KeyVersion localDecryptEncryptedKey(
      EncryptedKeyVersion encryptedKeyVersion)
      throws IOException, GeneralSecurityException {

    String versionName = encryptedKeyVersion.getEncryptedKeyVersion().
        getVersionName();
    // Only values produced as EEK versions are accepted; any other version name fails with
    // IllegalArgumentException.
    Preconditions.checkArgument(
        versionName.equals(KeyProviderCryptoExtension.EEK),
        "encryptedKey version name must be '%s', but found '%s'",
        KeyProviderCryptoExtension.EEK, versionName);

    KeyVersion encryptionKey = null;
    Metadata metadata = null;
    try {
      String encryptionKeyVersionName =
          encryptedKeyVersion.getEncryptionKeyVersionName();
      encryptionKey = keyVersionCache.get(encryptionKeyVersionName);
      Preconditions.checkNotNull(encryptionKey,
          "KeyVersion name '%s' does not exist", encryptionKeyVersionName);

      String key = encryptedKeyVersion.getEncryptionKeyName();
      metadata = keyMetaCache.get(key);
      Preconditions.checkNotNull(metadata,
          "Metadata of Key '%s' does not exist", key);

    } catch (ExecutionException e) {
      throw new IOException(e);
    }

    // The cipher recorded in the key's metadata selects the codec, so keys with different ciphers
    // decrypt correctly in the same provider.
    CryptoCodec cc = getCryptoCodec(metadata.getCipher());
    Decryptor decryptor = cc.createDecryptor();

    return decryptEncryptedKey(decryptor, encryptionKey, encryptedKeyVersion);
  }

  /**
   * Builds the body shared by decrypt and re-encrypt requests: key name, IV and encrypted
   * material, with the byte arrays Base64-encoded.
   */
  private byte[] getEncryptedKeyVersionJson(
      EncryptedKeyVersion encryptedKeyVersion)
      throws JsonProcessingException {
    Map<String, Object> map = initMap();

    putMap(map, KMSRESTConstants.NAME_FIELD, encryptedKeyVersion.getEncryptionKeyName());
    putMap(map, KMSRESTConstants.IV_FIELD, encryptedKeyVersion.getEncryptedKeyIv());
    putMap(map, KMSRESTConstants.MATERIAL_FIELD,
        encryptedKeyVersion.getEncryptedKeyVersion().getMaterial());

    return HttpUtils.toJson(map);
  }

  private KeyVersion remoteDecryptEncryptedKey(
      EncryptedKeyVersion encryptedKeyVersion)
      throws IOException, GeneralSecurityException {

    byte[] json = getEncryptedKeyVersionJson(encryptedKeyVersion);

    // The server decrypts under the named encryption key version and returns the plain key version
    // as JSON.
    Response response = HttpUtils.httpPost(
        "keyversion/" + encryptedKeyVersion.getEncryptionKeyVersionName()
            + "/_eek?eek_op=decrypt", json);
    Map map = HttpUtils.fromResponseJson(response);
    return KMSUtil.parseJSONKeyVersion(map);
  }

  @Override
  public KeyVersion decryptEncryptedKey(
      EncryptedKeyVersion encryptedKeyVersion)
      throws IOException, GeneralSecurityException {
    if (useLocalDecryptor) {
      return localDecryptEncryptedKey(encryptedKeyVersion);
    } else {
      return remoteDecryptEncryptedKey(encryptedKeyVersion);
    }
  }

  @Override
  public EncryptedKeyVersion reencryptEncryptedKey(
      EncryptedKeyVersion encryptedKeyVersion)
      throws IOException, GeneralSecurityException {
    String keyname = encryptedKeyVersion.getEncryptionKeyName();

    byte[] json = getEncryptedKeyVersionJson(encryptedKeyVersion);
    Response response = HttpUtils.httpPost(
        "keyversion/" + encryptedKeyVersion.getEncryptionKeyVersionName()
            + "/_eek?eek_op=reencrypt", json);
    Map map = HttpUtils.fromResponseJson(response);
    // The response carries no key name of its own here, so the caller's key name is used when
    // rebuilding the encrypted key version.
    return KMSUtil.parseJSONEncKeyVersion(keyname, map);
  }

  @Override
  public void reencryptEncryptedKeys(List<EncryptedKeyVersion> ekvs)
      throws IOException, GeneralSecurityException {
    // The key name comes from the first entry, so every entry must belong to the same key; an
    // empty list throws from get(0).
    String keyname = ekvs.get(0).getEncryptionKeyName();
    List<Map> ekvsData = new ArrayList<>(ekvs.size());
    for (EncryptedKeyVersion version : ekvs) {
      ekvsData.add(KMSUtil.toJSON(version));
    }

    byte[] json = HttpUtils.toJson(ekvsData);
    Response response = HttpUtils.httpPost(
        "key/" + keyname + "/_reencryptbatch", json);
    HttpUtils.checkResponse(response);
    // The CryptoExtension contract: each entry is replaced by its re-encrypted version.
    List<EncryptedKeyVersion> reencrypted =
        KMSUtil.parseJSONEncKeyVersions(keyname, HttpUtils.fromResponseJson(response, List.class));
    // Results replace the inputs in place by index, so the list must be mutable and the response
    // must hold at least ekvs.size() entries.
    for (int i = 0; i < ekvs.size(); i++) {
      ekvs.set(i, reencrypted.get(i));
    }
  }

  @Override
  public void close() throws IOException {
    HttpUtils.closeHttpClient();
  }

  public static class Factory extends KeyProviderFactory {
    @Override
    public KeyProvider createProvider(URI providerName,
        Configuration conf) throws IOException {
      // Any other scheme returns null instead of a provider.
      if (SCHEME_NAME.equals(providerName.getScheme())) {
        return new KeyProxyProvider(providerName, conf);
      }
      return null;
    }
  }

  /**
   * Cursor over one fetched batch; next returns null once every key has been handed out, which
   * makes generateEncryptedKey fetch a new batch.
   */
  private class CacheKeys {
    private final List<Map> keys;
    private final int size;
    private volatile int index = 0;

    CacheKeys(List<Map> keys) {
      this.keys = keys;
      this.size = keys.size();
    }

    Map next() {
      if (index < size) {
        return keys.get(index++);
      }
      return null;
    }
  }
}
