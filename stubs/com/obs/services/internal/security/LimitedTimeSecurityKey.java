/*
 * Stand-in for the object store SDK's temporary key: a key with an expiry, about to expire within
 * 5 minutes of it and soon to expire within 15.
 */
package com.obs.services.internal.security;

import com.obs.services.model.ISecurityKey;

import java.util.Date;

public class LimitedTimeSecurityKey implements ISecurityKey {
    private static final long ABOUT_TO_EXPIRE_MS = 5 * 60 * 1000L;
    private static final long WILL_SOON_EXPIRE_MS = 15 * 60 * 1000L;

    private final String accessKey;
    private final String secretKey;
    private final String securityToken;
    private final Date expiryDate;

    public LimitedTimeSecurityKey(String accessKey, String secretKey, String securityToken, Date expiryDate) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.securityToken = securityToken;
        this.expiryDate = expiryDate;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String getSecurityToken() {
        return securityToken;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean aboutToExpire() {
        return expiryDate.getTime() - System.currentTimeMillis() < ABOUT_TO_EXPIRE_MS;
    }

    public boolean willSoonExpire() {
        return expiryDate.getTime() - System.currentTimeMillis() < WILL_SOON_EXPIRE_MS;
    }
}
