package com.huawei.mrs;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ECS metadata of this host, fetched once from the metadata service at the system property
 * ecs.metadata.url ({base}/meta) and kept.
 */
public final class ECSMetaHolder {
    /** Base URL of the ECS metadata service. */
    public static final String METADATA_URL_PROPERTY = "ecs.metadata.url";

    private static final Logger LOG = LoggerFactory.getLogger(ECSMetaHolder.class);
    private static final ECSMetaHolder INSTANCE = new ECSMetaHolder();

    /**
     * volatile, so a metadata value set by one thread is seen by others.
     */
    private volatile EcsMeta metadata;

    private ECSMetaHolder() {
    }

    public static ECSMetaHolder getInstance() {
        return INSTANCE;
    }

    /**
     * @return the metadata, or null when it cannot be fetched
     */
    public synchronized EcsMeta getMetadata() {
        // Only a successful fetch is kept. After a failure the next call fetches again.
        if (metadata == null) {
            // An unset property gives the URL "null/meta", whose failure is logged and returns
            // null.
            String url = System.getProperty(METADATA_URL_PROPERTY) + "/meta";
            // try-with-resources closes the response and its body on every path.
            try (Response response = IassHttpClient.getClient().newCall(new Request.Builder().url(url).build())
                .execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    LOG.warn("Get ECS metadata from {} failed: {}", url, response.code());
                    return null;
                }
                // getString throws on a missing key. That is caught below, so partial metadata is
                // never kept.
                JSONObject meta = new JSONObject(response.body().string());
                metadata = new EcsMeta(meta.getString("iam_url"), meta.getString("domain_name"),
                    meta.getString("domain_id"), meta.getString("agency_name"));
            } catch (Exception e) {
                LOG.warn("Get ECS metadata from {} failed", url, e);
                return null;
            }
        }
        return metadata;
    }
}
