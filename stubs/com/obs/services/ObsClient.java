/*
 * Stand-in for the object store SDK's client. Each bucket is a folder under the endpoint folder: a
 * regular file is an object, a folder is a zero-length marker object "key/". Listings really page
 * by prefix, delimiter, marker and max keys; each request logs one line to the logger
 * com.obs.log.AccessLogger. With a credentials provider, each request asks it for a key and is
 * refused (403) without a valid one; the access line names the key's token.
 */
package com.obs.services;

import com.obs.services.exception.ObsException;
import com.obs.services.internal.security.LimitedTimeSecurityKey;
import com.obs.services.model.ISecurityKey;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsClient {
    private static final Logger ACCESS_LOG = LoggerFactory.getLogger("com.obs.log.AccessLogger");

    private final File root;
    private final IObsCredentialsProvider credentials;

    public ObsClient(String endpoint) {
        this(null, endpoint);
    }

    public ObsClient(IObsCredentialsProvider credentials, String endpoint) {
        this.credentials = credentials;
        this.root = new File(endpoint);
    }

    /**
     * @return the token of the request's key, "-" without a provider
     */
    private String authorize() {
        if (credentials == null) {
            return "-";
        }
        ISecurityKey key = credentials.getSecurityKey();
        // Only the token's presence and expiry are checked, and the access and secret keys are
        // never used, while the service verifies each request's signature made with them.
        if (key == null || key.getSecurityToken() == null
            || (key instanceof LimitedTimeSecurityKey
                && ((LimitedTimeSecurityKey) key).getExpiryDate().getTime() <= System.currentTimeMillis())) {
            ACCESS_LOG.info("refused: no valid security key");
            throw new ObsException("AccessDenied: no valid security key", 403);
        }
        return key.getSecurityToken();
    }

    private static ObsObject object(String key, File file) {
        return new ObsObject(key, new ObjectMetadata(file.isDirectory() ? 0L : file.length(),
            new Date(file.lastModified())));
    }

    /**
     * All objects of the bucket by key: files, and "key/" markers for folders.
     */
    private TreeMap<String, File> objects(String bucket) {
        TreeMap<String, File> objects = new TreeMap<>();
        Path bucketPath = new File(root, bucket).toPath();
        if (!Files.isDirectory(bucketPath)) {
            throw new ObsException("NoSuchBucket: " + bucket, 404);
        }
        try (Stream<Path> paths = Files.walk(bucketPath)) {
            paths.filter(p -> !p.equals(bucketPath)).forEach(p -> {
                String key = bucketPath.relativize(p).toString().replace(File.separatorChar, '/');
                objects.put(Files.isDirectory(p) ? key + "/" : key, p.toFile());
            });
        } catch (IOException e) {
            throw new ObsException(e.getMessage(), 500);
        }
        return objects;
    }

    public ObjectListing listObjects(ListObjectsRequest request) {
        String token = authorize();
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String marker = request.getMarker() == null ? "" : request.getMarker();
        String delimiter = request.getDelimiter();
        List<ObsObject> contents = new ArrayList<>();
        List<ObsObject> prefixes = new ArrayList<>();
        String last = null;
        boolean truncated = false;
        for (java.util.Map.Entry<String, File> entry : objects(request.getBucketName()).tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            String entryKey = key;
            boolean isPrefix = false;
            if (delimiter != null && !delimiter.isEmpty()) {
                int at = key.indexOf(delimiter, prefix.length());
                if (at >= 0) {
                    entryKey = key.substring(0, at + delimiter.length());
                    isPrefix = true;
                }
            }
            if (isPrefix && (entryKey.compareTo(marker) <= 0 || entryKey.equals(last))) {
                continue;
            }
            if (contents.size() + prefixes.size() >= request.getMaxKeys()) {
                truncated = true;
                break;
            }
            if (isPrefix) {
                prefixes.add(object(entryKey, new File(new File(root, request.getBucketName()), entryKey)));
            } else {
                contents.add(object(key, entry.getValue()));
            }
            last = entryKey;
        }
        ACCESS_LOG.info("listObjects bucket={} prefix={} marker={} token={} result={} objects, {} prefixes, "
            + "truncated={}", request.getBucketName(), prefix, marker, token, contents.size(), prefixes.size(),
            truncated);
        return new ObjectListing(contents, prefixes, request, truncated, truncated ? last : null);
    }

    public ObjectMetadata getObjectMetadata(String bucket, String key) {
        String token = authorize();
        File file = objects(bucket).get(key);
        ACCESS_LOG.info("getObjectMetadata bucket={} key={} token={} result={}", bucket, key, token,
            file == null ? 404 : 200);
        if (file == null) {
            throw new ObsException("NoSuchKey: " + key, 404);
        }
        return object(key, file).getMetadata();
    }

    /**
     * This releases nothing, while the SDK's close shuts down the client's connections and can
     * throw IOException.
     */
    public void close() {
    }
}
