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
     * Builds the client; with ignoreCertificate the platform's default trust managers check
     * certificates, as IamSdkClient.init does.
     */
    public static void init(boolean ignoreCertificate) {
        okHttpClient = new OkHttpClient.Builder().build();
    }

    public static OkHttpClient getClient() {
        if (okHttpClient == null) {
            init(false);
        }
        return okHttpClient;
    }
}
