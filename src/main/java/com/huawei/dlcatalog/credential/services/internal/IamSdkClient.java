/*
 * Fetches IAM tokens over HTTP along three paths. Two OkHttp methods POST a body and read the
 * X-Subject-Token header plus the token.expires_at field. The third signs the request with an
 * access key and secret and sends it through Apache HttpClient. The OkHttp client and the SSL flag
 * are static and shared by all instances, and init must run before either OkHttp method. Most
 * failures are logged and return null, but date and JSON errors in the OkHttp methods are thrown
 * to the caller.
 */
package com.huawei.dlcatalog.credential.services.internal;

import com.obs.services.internal.security.LimitedTimeSecurityKey;
import com.obs.services.internal.security.SecurityKey;
import com.obs.services.internal.security.SecurityKeyBean;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mrs.shaded.provider.com.cloud.apigateway.sdk.utils.Client;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用okhttp 或者 httpclient 向IAM请求临时密钥
 */
public class IamSdkClient {
    private static final Logger LOG = LoggerFactory.getLogger(IamSdkClient.class);
    private static final String POST_REQUEST = "POST";
    /**
     * Shared by every instance and by both OkHttp methods; it is null until init runs, and each
     * init call replaces it with a newly built client.
     */
    private static OkHttpClient okHttpClient = null;
    /**
     * Set only by init(true). Besides changing the OkHttp builder, it makes getIamAssumeRoleToken
     * build its own SSL context and connection pool.
     */
    private static boolean ignoreSslCertificate = false;

    /**
     * Returns the shared client, or null if init has not run.
     */
    public static OkHttpClient getClient() {
        return okHttpClient;
    }

    /**
     * With ignoreCertificate true, the builder first goes through configureToIgnoreCertificate;
     * otherwise OkHttp's default TLS setup is kept.
     */
    public static void init(boolean ignoreCertificate) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (ignoreCertificate) {
            ignoreSslCertificate = true;
            builder = configureToIgnoreCertificate(builder);
        }
        okHttpClient = builder.build();
    }

    /**
     * Tries to attach a TLS socket factory backed by the platform's default X509 trust manager,
     * and on every path returns the same builder it received.
     */
    private static OkHttpClient.Builder configureToIgnoreCertificate(OkHttpClient.Builder builder) {
        LOG.debug("Configure Ssl Certificate validation");
        try {
            // Use the platform's default trust managers to validate certificate chains
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager x509TrustManager = null;
            // Takes the first X509TrustManager, because OkHttp's sslSocketFactory needs one of
            // that type alongside the factory.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            // With no X509 manager available, the builder is returned untouched.
            if (x509TrustManager == null) {
                LOG.warn("No X509TrustManager available, using default ssl configuration");
                return builder;
            }

            // Install the default trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { x509TrustManager }, new SecureRandom());

            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
        } catch (Exception e) {
            // Any exception is only logged, and the builder comes back without the custom socket
            // factory, so init still builds a usable client.
            LOG.warn("Exception while configuring IgnoreSslCertificate" + e, e);
        }
        return builder;
    }

    /**
     * POSTs body to iamUrl with authToken as the X-Auth-Token header. It wraps the returned
     * X-Subject-Token header and the token expiry in a LimitedTimeSecurityKey. init must have run
     * first, since okHttpClient is otherwise null. Returns null on a non-success status, a missing
     * body or an IOException.
     */
    public LimitedTimeSecurityKey getKeyFromIam(String iamUrl, RequestBody body, String authToken) {
        Request request = new Request.Builder()
                .addHeader("X-Auth-Token", authToken)
                .url(iamUrl)
                .post(body)
                .build();

        Call call = okHttpClient.newCall(request);
        Response response;

        Date expiryDate;
        String securityToken;
        try {
            response = call.execute();
            // On this path the body is never read, so the response is closed here before
            // returning.
            if (!response.isSuccessful() || response.body() == null) {
                LOG.warn("Get token form iam failed: " + response);
                response.close();
                return null;
            }
            // Reads the whole body as text, because it is needed twice: once for the expiry and
            // once for the log line.
            final String responseBody = response.body().string();
            try {
                final DateFormat df = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The token field is turned back into text and parsed again, so a body shaped like
                // {"token":{"expires_at":...}} yields the inner expires_at value.
                final String tokenInfo = String.valueOf(new JSONObject(responseBody).get("token"));
                final String strDate = String.valueOf(new JSONObject(tokenInfo)
                        .get("expires_at"));
                // Drops the last four characters before parsing. For example, a 27-character value
                // is cut to 23, the length this pattern produces. A value shorter than four
                // characters throws StringIndexOutOfBoundsException. The value is UTC.
                expiryDate = df.parse(strDate.substring(0, strDate.length() - 4));
            } catch (ParseException parseException) {
                // As an unchecked exception, this escapes the IOException handler below and
                // reaches the caller; JSON errors from the lines above propagate the same way.
                throw new IllegalArgumentException(
                        "Date parse failed :" + parseException.getMessage());
            }

            // 返回的token有效期、ak、sk、securityToken信息
            securityToken = response.header("X-Subject-Token");
            LOG.info("responseBody is {}", responseBody);
        } catch (IOException e) {
            LOG.warn("Get token form iam error: " + e);
            return null;
        }

        LOG.warn("the xrole will expiry at UTC time : " + expiryDate);

        // The key pairs the fixed strings accessKey and secretKey with the parsed UTC expiry and
        // the header token. The token is null if the response had no X-Subject-Token header.
        return new LimitedTimeSecurityKey("accessKey", "secretKey", securityToken, expiryDate);
    }

    /**
     * Sends the same request as getKeyFromIam, without an auth header, and returns only the
     * X-Subject-Token value. The expiry is parsed only for the log line, yet a bad expires_at
     * still throws.
     */
    public String getTokenFromIam(String iamUrl, RequestBody body) {
        Request request = new Request.Builder().url(iamUrl).post(body).build();

        Call call = okHttpClient.newCall(request);
        Response response;

        Date expiryDate;
        String securityToken;
        try {
            response = call.execute();
            if (!response.isSuccessful() || response.body() == null) {
                LOG.warn("Get token form iam failed: " + response);
                response.close();
                return null;
            }
            final String responseBody = response.body().string();
            try {
                final DateFormat df = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String tokenInfo = String.valueOf(new JSONObject(responseBody).get("token"));
                final String strDate = String.valueOf(new JSONObject(tokenInfo)
                        .get("expires_at"));
                // Same four-character trim as in getKeyFromIam.
                expiryDate = df.parse(strDate.substring(0, strDate.length() - 4));
            } catch (ParseException parseException) {
                throw new IllegalArgumentException(
                        "Date parse failed :" + parseException.getMessage());
            }

            // 返回的token有效期、ak、sk、securityToken信息
            securityToken = response.header("X-Subject-Token");
            LOG.info("responseBody is {}", responseBody);
        } catch (IOException e) {
            LOG.warn("Get token form iam error: " + e);
            return null;
        }

        LOG.warn("the token will expiry at UTC time : " + expiryDate);
        // Null when the header is absent, as well as on the failure paths above.
        return securityToken;
    }

    /**
     * Signs a POST with accessKey and secretKey, sends it with Apache HttpClient and builds a
     * SecurityKey from the X-Subject-Token header and token.expires_at. Every failure, including
     * exceptions during the call, ends in null. Once the client is created, the finally block
     * closes it.
     */
    public SecurityKey getIamAssumeRoleToken(String url, String token, String accessKey, String secretKey,
                                             String requestBody, String userDomainId) {
        CloseableHttpClient client = null;
        mrs.shaded.provider.com.cloud.apigateway.sdk.utils.Request request =
                new mrs.shaded.provider.com.cloud.apigateway.sdk.utils.Request();

        // Request setup is guarded on its own, so a failure here returns null before any client
        // exists.
        try {
            request.setKey(accessKey);
            request.setSecret(secretKey);
            request.setMethod(POST_REQUEST);
            request.setUrl(url);
            request.setBody(requestBody);
            request.addHeader("Content-Type", "application/json;charset=utf8");
            request.addHeader("X-Domain-Id", userDomainId);
            request.addHeader("X-Security-Token", token);
        } catch (Exception e) {
            LOG.warn("Get iam assume role token failed: " + e);
            return null;
        }

        try {

            // Produces an Apache HttpRequestBase from the request configured above; any failure
            // here lands in the catch below.
            HttpRequestBase signedRequest = Client.sign(request);
            // 创建HttpClientBuilder
            HttpClientBuilder httpBuilder = HttpClients.custom();
            // Only after init(true) is the connection pool wired explicitly; otherwise the
            // defaults from HttpClients.custom apply.
            if (ignoreSslCertificate) {
                // 构建SSLContext，使用默认证书验证
                SSLContext sslContext = SSLContexts.createDefault();
                // 创建ConnectionSocketFactory对象
                SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);
                // http goes to plain sockets and https to a factory over the default SSL context;
                // the pooling manager resolves connections through this registry.
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslSocketFactory)
                    .build();
                // 连接池管理器
                PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

                httpBuilder.setSSLContext(sslContext);
                httpBuilder.setConnectionManager(connMgr);
            }
            // 从custom对象中创建HttpClient实例
            client = httpBuilder.build();

            HttpResponse response = client.execute(signedRequest);

            String status = response.getStatusLine().toString();

            int statusCode = response.getStatusLine().getStatusCode();

            // Codes from 200 through 300 inclusive continue. Anything else returns null after an
            // optional debug log, and finally still closes the client.
            if (statusCode < 200 || statusCode > 300) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Get iam assume role token failed: " + response + "response status: " + status);
                }
                return null;
            }

            HttpEntity resEntity = response.getEntity();
            // The body is decoded as UTF-8 before the header check, so it is ready for the expiry
            // lookup.
            String responseBody = EntityUtils.toString(resEntity, "UTF-8");

            if (LOG.isDebugEnabled()) {
                LOG.debug("Get iam assume role token: " + responseBody);
                LOG.debug("Get iam assume role token: " + responseBody + "response status: " + status);
            }

            // 返回的token有效期、ak、sk、securityToken信息
            Header[] headers = response.getHeaders("X-Subject-Token");
            // Exactly one X-Subject-Token header is required; none or several fall through to the
            // null at the end.
            if (headers != null && headers.length == 1) {
                SecurityKey securityKey = new SecurityKey();
                SecurityKeyBean bean = new SecurityKeyBean();
                bean.setAccessKey("accessKey");
                bean.setSecretKey("secretKey");

                bean.setSecurityToken(headers[0].getValue());
                final String tokenInfo = String.valueOf(new JSONObject(responseBody).get("token"));
                final String strDate = String.valueOf(new JSONObject(tokenInfo).get("expires_at"));
                // Unlike in the OkHttp methods, expires_at is stored as the raw string, neither
                // trimmed nor parsed.
                bean.setExpiresDate(strDate);
                securityKey.setBean(bean);
                return securityKey;
            }

        } catch (Exception e) {
            // Catches signing, network and JSON errors alike, and the method then returns null
            // below.
            LOG.warn("Get iam assume role token failed: " + e);
            e.printStackTrace();
        } finally {
            // Also runs after the early returns above, so the client is closed on each path once
            // built; a failure to close is only logged.
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                LOG.warn("close client failed: " + e);
            }
        }

        // Reached after a caught exception, or when the header count is not one.
        LOG.warn("Get iam assume role token failed. return null");
        return null;
    }


}
