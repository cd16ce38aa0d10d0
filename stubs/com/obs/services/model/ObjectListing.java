/*
 * Stand-in for the object store SDK's listing page: objects, common prefixes, truncation and the
 * next marker, with the request it answers.
 */
package com.obs.services.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectListing {
    private final List<ObsObject> objects;
    private final List<ObsObject> commonPrefixes;
    private final ListObjectsRequest request;
    private final boolean truncated;
    private final String nextMarker;

    public ObjectListing(List<ObsObject> objects, List<ObsObject> commonPrefixes, ListObjectsRequest request,
        boolean truncated, String nextMarker) {
        this.objects = objects;
        this.commonPrefixes = commonPrefixes;
        this.request = request;
        this.truncated = truncated;
        this.nextMarker = nextMarker;
    }

    public List<ObsObject> getObjects() {
        return objects;
    }

    public List<String> getCommonPrefixes() {
        List<String> prefixes = new ArrayList<>();
        for (ObsObject prefix : commonPrefixes) {
            prefixes.add(prefix.getObjectKey());
        }
        return prefixes;
    }

    public List<ObsObject> getExtenedCommonPrefixes() {
        return commonPrefixes;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    public String getBucketName() {
        return request.getBucketName();
    }

    public String getPrefix() {
        return request.getPrefix();
    }

    public String getDelimiter() {
        return request.getDelimiter();
    }

    public int getMaxKeys() {
        return request.getMaxKeys();
    }
}
