/*
 * Holds one shared okhttp client for calls to a KMS REST endpoint and wraps GET, DELETE and POST
 * requests, JSON conversion and status checks. initHttpClient must run first: it sets the static
 * base URL, slow-call threshold and client that every request method reads, and each later call
 * rebuilds and replaces them. Requests go through executeCall, which times them; callers then pass
 * the Response to checkResponse or fromResponseJson, which turn an unexpected status into an
 * IOException.
 */
package org.apache.hadoop.crypto.key;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.ProviderUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Utilities to connect KMS.
 */
public class HttpUtils{
  private static final Logger LOG = LoggerFactory.getLogger( HttpUtils.class );
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static volatile OkHttpClient httpClient = null;
  private static String urlPrefix;
  private static long slowCallThresholdMs;

  private HttpUtils(){
  }

  public static void initHttpClient(URI uri, Configuration conf) throws NoSuchAlgorithmException, KeyManagementException,
          MalformedURLException{
    Path path = ProviderUtils.unnestUri( uri );
    urlPrefix = path.toString();
    if (StringUtils.endsWith( urlPrefix, "/" )) {
      urlPrefix = urlPrefix + "v1/";
    } else {
      urlPrefix = urlPrefix + "/v1/";
    }
    LOG.info( "URL_PREFIX: {}", urlPrefix );
    // Built only to validate the prefix: a malformed URL throws MalformedURLException here, before
    // the client is built.
    new URL( urlPrefix );

    slowCallThresholdMs =
            conf.getLong( KMSProxyConfigKeys.HADOOP_KMS_PROXY_SLOW_CALL_THRESHOLD_MS_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_SLOW_CALL_THRESHOLD_MS_DEFAULT );
    LOG.info( "SLOW_CALL_THRESHOLD_MS: {}", slowCallThresholdMs );

    long connectTimeout = conf.getLong( KMSProxyConfigKeys.HADOOP_KMS_PROXY_CONNECT_TIMEOUT_MS_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_CONNECT_TIMEOUT_MS_DEFAULT );
    long readTimeout =
            conf.getLong( KMSProxyConfigKeys.HADOOP_KMS_PROXY_READ_TIMEOUT_MS_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_READ_TIMEOUT_MS_DEFAULT );
    long writeTimeout =
            conf.getLong( KMSProxyConfigKeys.HADOOP_KMS_PROXY_WRITE_TIMEOUT_MS_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_WRITE_TIMEOUT_MS_DEFAULT );
    String cacheDir = conf.get( KMSProxyConfigKeys.HADOOP_KMS_PROXY_CACHE_DIR_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_CACHE_DIR_DEFAULT );
    long maxCacheSize =
            conf.getLong( KMSProxyConfigKeys.HADOOP_KMS_PROXY_MAX_CACHE_SIZE_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_MAX_CACHE_SIZE_DEFAULT );
    int maxIdleConnections =
            conf.getInt( KMSProxyConfigKeys.HADOOP_KMS_PROXY_MAX_IDLE_CONNECTIONS_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_MAX_IDLE_CONNECTIONS_DEFAULT );
    long keepAliveDuration = conf.getLong( KMSProxyConfigKeys.HADOOP_KMS_PROXY_KEEP_ALIVE_DURATION_MS_KEY, KMSProxyConfigKeys.HADOOP_KMS_PROXY_KEEP_ALIVE_DURATION_MS_DEFAULT );

    // Idle pooled connections are capped at maxIdleConnections and evicted after keepAliveDuration
    // milliseconds of idleness.
    final ConnectionPool connectionPool = new ConnectionPool( maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS );

    CookieManager cookieManager = new CookieManager();
    cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL );
    CookieJar cookieJar = new JavaNetCookieJar( cookieManager );
    // The cookie jar accepts every cookie the server sets and sends them back on later requests,
    // and the authenticator answers 401 challenges; the response cache lives in cacheDir, bounded
    // at maxCacheSize bytes.
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().followRedirects( true ).followSslRedirects( true ).connectTimeout( connectTimeout,
            TimeUnit.MILLISECONDS ).readTimeout( readTimeout, TimeUnit.MILLISECONDS ).writeTimeout( writeTimeout, TimeUnit.MILLISECONDS ).retryOnConnectionFailure( true )
            .cache( new Cache( new File( cacheDir ), maxCacheSize ) ).connectionPool( connectionPool ).cookieJar( cookieJar ).authenticator( AuthenticatorFactory.getAuthenticator( conf ) );
    httpClient = clientBuilder.build();
  }

  public static void closeHttpClient() throws IOException{
    if (httpClient == null) {
      return;
    }
    // Stops the dispatcher threads, drops pooled connections and closes the disk cache; returns
    // quietly if no client was ever built.
    httpClient.dispatcher().executorService().shutdownNow();
    httpClient.connectionPool().evictAll();
    httpClient.cache().close();
  }

  /**
   * Plain concatenation, so callers pass paths relative to the prefix, e.g. keys/names becomes
   * .../kms/v1/keys/names; a leading slash would produce a double slash.
   */
  private static String getUrl(String url){
    return urlPrefix + url;
  }

  private static Response executeCall(Request request) throws IOException{
    LOG.debug( "Start to execute call {}", request );
    long start = System.currentTimeMillis();
    Response response = httpClient.newCall( request ).execute();
    long costTime = System.currentTimeMillis() - start;
    // With the default 500 ms threshold, a call taking 620 ms is logged at info level and one
    // taking 120 ms only at debug.
    if (costTime >= slowCallThresholdMs) {
      LOG.info( "Slow call: {}, response is {}, cost {}ms.", request, response, costTime );
    } else {
      LOG.debug( "Execute call: {}, response is {}, cost {}ms.", request, response, costTime );
    }
    // The caller owns the returned Response; its body can be read once, e.g. by fromResponseJson.
    return response;
  }

  public static Response httpGet(String url) throws IOException{
    Request request = new Request.Builder().url( getUrl( url ) ).build();
    return executeCall( request );
  }

  public static Response httpDelete(String url) throws IOException{
    Request request = new Request.Builder().url( getUrl( url ) ).delete().build();
    return executeCall( request );
  }

  public static Response httpPost(String url, byte[] data) throws IOException{
    Request request = new Request.Builder().url( getUrl( url ) ).post( RequestBody.create( Constants.JSON, data ) ).build();
    return executeCall( request );
  }

  public static byte[] toJson(Object src) throws JsonProcessingException{
    return MAPPER.writeValueAsBytes( src );
  }

  public static <T> T fromResponseJson(String responseContent, Class<T> classOfT) throws IOException{
    return MAPPER.readValue( responseContent, classOfT );
  }

  public static <T> T fromResponseJson(Response response, Class<T> classOfT) throws IOException{
    return MAPPER.readValue( response.body().bytes(), classOfT );
  }

  public static Map fromResponseJson(Response response) throws IOException{
    return fromResponseJson( response, Constants.HTTP_OK );
  }

  /**
   * The status is checked before parsing, so an unexpected code surfaces as the server's error
   * message rather than a JSON mapping failure.
   */
  public static Map fromResponseJson(Response response, int expectCode) throws IOException{
    checkResponse( response, expectCode );
    return fromResponseJson( response, Map.class );
  }

  public static void checkResponse(Response response) throws IOException{
    checkResponse( response, Constants.HTTP_OK );
  }

  public static void checkResponse(Response response, int expectCode) throws IOException{
    if (response.code() == expectCode) {
      return;
    }
    String responseContent = null;
    String errorMsg = null;
    // A body that cannot be read or parsed as JSON is only logged; the raw text, or null if
    // reading itself failed, then becomes the message. Example: status 404 with body {"error":"key
    // missing"} yields error message: key missing.
    try {
      responseContent = response.body().string();
      Map errorMap = fromResponseJson( responseContent, Map.class );
      Object error = errorMap.get( Constants.ERROR_FIELD );
      if (error != null) {
        errorMsg = error.toString();
      }
    } catch (IOException e) {
      LOG.debug( "Error: ", e );
    }
    if (errorMsg == null) {
      errorMsg = responseContent;
    }
    throw new IOException( String.format( "Error response: %s, error message: %s.", response.toString(), errorMsg ) );
  }
}
