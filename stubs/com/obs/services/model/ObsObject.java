/*
 * Stand-in for the object store SDK's listed object: its key and metadata (never null).
 */
package com.obs.services.model;

public class ObsObject {
    private final String objectKey;
    private final ObjectMetadata metadata;

    public ObsObject(String objectKey, ObjectMetadata metadata) {
        this.objectKey = objectKey;
        this.metadata = metadata;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "ObsObject{key=" + objectKey + ", length=" + metadata.getContentLength() + '}';
    }
}
