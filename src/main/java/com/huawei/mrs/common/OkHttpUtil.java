package com.huawei.mrs.common;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls of the metrics sender to the meta service.
 */
public final class OkHttpUtil {
    private static final Logger LOG = LoggerFactory.getLogger(OkHttpUtil.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int TIMEOUT_SECONDS = 10;
    /**
     * One shared client; connecting and reading each time out after 10 seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build();

    private OkHttpUtil() {
    }

    private static String call(Request request) throws IOException {
        // The response is closed after its body has been read into a string.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                LOG.warn("{} answered {}", request.url(), response.code());
                return null;
            }
            return response.body().string();
        }
    }

    /**
     * Posts a JSON record.
     *
     * @return the answer body, or null on a non-2xx answer or another failure
     * @throws SocketException when the service cannot be reached
     */
    public static String postRecord(String url, String json) throws SocketException {
        try {
            return call(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build());
        } catch (SocketException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Failed to post to {}", url, e);
            return null;
        }
    }

    /**
     * @return the answer body, or null on failure
     */
    public static String fetchSlotId(String url) {
        try {
            // Unlike postRecord, a SocketException is also caught here and gives null.
            return call(new Request.Builder().url(url).get().build());
        } catch (IOException | RuntimeException e) {
            LOG.warn("Failed to get {}", url, e);
            return null;
        }
    }
}
