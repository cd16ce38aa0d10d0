/*
 * Names and defaults of the configuration keys read by the KMS proxy classes. Time values are in
 * milliseconds; HttpUtils reads the timeout, cache, pool and slow-call keys, and
 * AuthenticatorFactory reads the auth type and customized auth class.
 */
package org.apache.hadoop.crypto.key;

/**
 * KMS proxy config keys.
 */
public interface KMSProxyConfigKeys{
  String HADOOP_KMS_PROXY_USE_LOCAL_DECRYPTOR_KEY = "hadoop.kms.proxy.use.local.decryptor";
  boolean HADOOP_KMS_PROXY_USE_LOCAL_DECRYPTOR_DEFAULT = true;

  String HADOOP_KMS_PROXY_CONNECT_TIMEOUT_MS_KEY = "hadoop.kms.proxy.connect.timeout.ms";
  /**
   * 30 * 1000 ms gives a 30 second default for each of the connect, read and write timeouts.
   */
  long HADOOP_KMS_PROXY_CONNECT_TIMEOUT_MS_DEFAULT = 30 * 1000;
  String HADOOP_KMS_PROXY_READ_TIMEOUT_MS_KEY = "hadoop.kms.proxy.read.timeout.ms";
  long HADOOP_KMS_PROXY_READ_TIMEOUT_MS_DEFAULT = 30 * 1000;
  String HADOOP_KMS_PROXY_WRITE_TIMEOUT_MS_KEY = "hadoop.kms.proxy.write.timeout.ms";
  long HADOOP_KMS_PROXY_WRITE_TIMEOUT_MS_DEFAULT = 30 * 1000;

  String HADOOP_KMS_PROXY_CACHE_DIR_KEY = "hadoop.kms.proxy.cache.dir";
  /**
   * Default directory for the okhttp response cache; the size below is its limit in bytes.
   */
  String HADOOP_KMS_PROXY_CACHE_DIR_DEFAULT = "/tmp";

  String HADOOP_KMS_PROXY_MAX_CACHE_SIZE_KEY = "hadoop.kms.proxy.max.cache.size";
  long HADOOP_KMS_PROXY_MAX_CACHE_SIZE_DEFAULT = 2000;
  String HADOOP_KMS_PROXY_MAX_IDLE_CONNECTIONS_KEY = "hadoop.kms.proxy.max.idle.connections";
  int HADOOP_KMS_PROXY_MAX_IDLE_CONNECTIONS_DEFAULT = 20;
  String HADOOP_KMS_PROXY_KEEP_ALIVE_DURATION_MS_KEY = "hadoop.kms.proxy.keep.alive.duration.ms";
  /**
   * 10 * 60 * 1000 ms keeps idle connections pooled for 10 minutes by default.
   */
  long HADOOP_KMS_PROXY_KEEP_ALIVE_DURATION_MS_DEFAULT = 10 * 60 * 1000;
  String HADOOP_KMS_PROXY_SLOW_CALL_THRESHOLD_MS_KEY = "hadoop.kms.proxy.slow.call.threshold.ms";
  long HADOOP_KMS_PROXY_SLOW_CALL_THRESHOLD_MS_DEFAULT = 500;

  String HADOOP_KMS_PROXY_CUSTOMIZED_AUTH_CLASS = "hadoop.kms.proxy.customized.auth.class";

  String KMS_KEY_CACHE_SIZE = "hadoop.security.kms.encrypted.key.cache.size";
  int KMS_KEY_CACHE_SIZE_DEFAULT = 100;
  String KMS_KEY_CACHE_LOW_WATERMARK = "hadoop.security.kms.encrypted.key.cache.low.watermark";
  float KMS_KEY_CACHE_LOW_WATERMARK_DEFAULT = 0.3f;

  /**
   * Takes the Constants values None or Basic; ignored when the customized auth class key is set.
   */
  String HADOOP_KMS_PROXY_AUTH_TYPE_KEY = "hadoop.kms.proxy.auth.type";
  String HADOOP_KMS_PROXY_AUTH_BASIC_USERNAME_KEY = "hadoop.kms.proxy.auth.basic.username";
  String HADOOP_KMS_PROXY_AUTH_BASIC_PASSWORD_KEY = "hadoop.kms.proxy.auth.basic.password";
}
