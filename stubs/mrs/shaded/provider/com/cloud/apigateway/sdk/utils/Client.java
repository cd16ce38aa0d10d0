/*
 * Stand-in for the API gateway signing SDK: a POST with the request's URL, body and headers,
 * signed with HMAC-SHA256 of method, URL, date and body under the secret.
 */
package mrs.shaded.provider.com.cloud.apigateway.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public final class Client {
    private Client() {
    }

    public static HttpRequestBase sign(Request request) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = df.format(new Date());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(request.getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature covers a plain concatenation of method, URL, date and body, not the SDK's
        // canonical request with sorted headers and a hashed body, so a real gateway would not
        // accept it.
        String toSign = request.getMethod() + "\n" + request.getUrl() + "\n" + date + "\n" + request.getBody();
        String signature = Hex.encodeHexString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));

        // This always builds a POST, whatever the request's method, while the SDK builds the HTTP
        // request with the request's own method.
        HttpPost post = new HttpPost(request.getUrl());
        post.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            post.addHeader(header.getKey(), header.getValue());
        }
        post.addHeader("X-Sdk-Date", date);
        post.addHeader("Authorization",
            "SDK-HMAC-SHA256 Access=" + request.getKey() + ", SignedHeaders=x-sdk-date, Signature=" + signature);
        return post;
    }
}
