package com.huawei.mrs;

import okhttp3.OkHttpClient;

/**
 * The HTTP client for the ECS metadata service.
 */
public final class IassHttpClient {
    private static volatile OkHttpClient okHttpClient;

    private IassHttpClient() {
    }

    /**
     * Builds the client. Certificates are checked by the platform's default trust managers either
     * way, which is what IamSdkClient.init(true) configures as well.
     */
    public static void init(boolean ignoreCertificate) {
        // ignoreCertificate does not change the client built here.
        okHttpClient = new OkHttpClient.Builder().build();
    }

    public static OkHttpClient getClient() {
        // Unsynchronised lazy init: first calls at the same time may each build a client, and the
        // last one written stays.
        if (okHttpClient == null) {
            init(false);
        }
        return okHttpClient;
    }
}
