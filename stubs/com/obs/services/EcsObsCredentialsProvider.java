/*
 * Stand-in for the object store SDK's ECS credentials provider: the cluster agency's temporary key
 * from the ECS metadata service at the system property ecs.metadata.url ({base}/securitykey).
 */
package com.obs.services;

import com.obs.services.internal.security.LimitedTimeSecurityKey;
import com.obs.services.model.ISecurityKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class EcsObsCredentialsProvider implements IObsCredentialsProvider {
    public EcsObsCredentialsProvider() {
    }

    @Override
    public void setSecurityKey(ISecurityKey securityKey) {
        throw new UnsupportedOperationException("setSecurityKey");
    }

    @Override
    public ISecurityKey getSecurityKey() {
        // This fetches a new key from the metadata service on every call, while the SDK's provider
        // keeps its key and fetches again only when it is soon to expire.
        try (InputStream in = new URL(System.getProperty("ecs.metadata.url") + "/securitykey").openStream()) {
            JSONObject credential = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8))
                .getJSONObject("credential");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expiresAt = credential.getString("expires_at");
            return new LimitedTimeSecurityKey(credential.getString("access"), credential.getString("secret"),
                credential.getString("securitytoken"), df.parse(expiresAt.substring(0, expiresAt.length() - 4)));
        } catch (IOException | ParseException e) {
            throw new IllegalStateException("Cannot get the ECS security key: " + e.getMessage(), e);
        }
    }
}
