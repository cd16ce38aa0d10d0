/*
 * Stand-in for the object store SDK's object metadata: length and last modification.
 */
package com.obs.services.model;

import java.util.Date;

public class ObjectMetadata {
    private final Long contentLength;
    private final Date lastModified;

    public ObjectMetadata(Long contentLength, Date lastModified) {
        this.contentLength = contentLength;
        this.lastModified = lastModified;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
