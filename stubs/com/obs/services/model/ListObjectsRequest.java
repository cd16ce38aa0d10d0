/*
 * Stand-in for the object store SDK's list request: bucket, prefix, marker, delimiter, max keys.
 */
package com.obs.services.model;

/**
 * Every field is fixed at construction, while the SDK's request also has a setter for each of
 * them.
 */
public class ListObjectsRequest {
    private final String bucketName;
    private final String prefix;
    private final String marker;
    private final String delimiter;
    private final int maxKeys;

    public ListObjectsRequest(String bucketName, String prefix, String marker, String delimiter, int maxKeys) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.marker = marker;
        this.delimiter = delimiter;
        this.maxKeys = maxKeys;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMarker() {
        return marker;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public int getMaxKeys() {
        return maxKeys;
    }
}
