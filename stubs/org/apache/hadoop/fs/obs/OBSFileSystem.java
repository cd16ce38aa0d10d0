/*
 * Stand-in for the object store connector's file system (obs://bucket/...): it serves
 * getFileStatus, listStatus and listFiles through OBSListing on the store stand-in, and reports
 * each of them and close to the metrics consumer named by fs.obs.metrics.consumer; other
 * operations are not supported.
 */
package org.apache.hadoop.fs.obs;

import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectMetadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.ReflectionUtils;

public class OBSFileSystem extends FileSystem {
    private URI uri;
    private String bucket;
    private ObsClient obsClient;
    private int maxKeys;
    private Path workingDir;
    private OBSListing listing;
    private String shortUserName;
    private BasicMetricsConsumer metricsConsumer;

    /**
     * An operation of the file system, for the metrics consumer.
     */
    private interface Operation<T> {
        T run() throws IOException;
    }

    private <T> T timed(String opName, Operation<T> operation) throws IOException {
        long start = System.currentTimeMillis();
        boolean success = false;
        try {
            T result = operation.run();
            success = true;
            return result;
        } finally {
            if (metricsConsumer != null) {
                metricsConsumer.putMetrics(new BasicMetricsConsumer.MetricRecord("fs", opName, success,
                    System.currentTimeMillis() - start));
            }
        }
    }

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        super.initialize(name, conf);
        setConf(conf);
        uri = URI.create(name.getScheme() + "://" + name.getAuthority());
        bucket = name.getHost();
        workingDir = new Path("/").makeQualified(uri, null);
        maxKeys = conf.getInt("fs.obs.paging.maximum", 1000);
        Class<? extends OBSClientFactory> factory = conf.getClass("fs.obs.client.factory.impl",
            DefaultOBSClientFactory.class, OBSClientFactory.class);
        obsClient = ReflectionUtils.newInstance(factory, conf).createObsClient(name, conf);
        listing = new OBSListing(this);
        shortUserName = UserGroupInformation.getCurrentUser().getShortUserName();
        Class<? extends BasicMetricsConsumer> consumer =
            conf.getClass("fs.obs.metrics.consumer", null, BasicMetricsConsumer.class);
        if (consumer != null) {
            try {
                metricsConsumer = consumer.getConstructor(URI.class, Configuration.class).newInstance(name, conf);
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot create metrics consumer " + consumer, e);
            }
        }
    }

    @Override
    public String getScheme() {
        return "obs";
    }

    @Override
    public URI getUri() {
        return uri;
    }

    ObsClient getObsClient() {
        return obsClient;
    }

    int getMaxKeys() {
        return maxKeys;
    }

    String getShortUserName() {
        return shortUserName;
    }

    private String pathToKey(Path path) {
        return makeQualified(path).toUri().getPath().substring(1);
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        return timed("getFileStatus", () -> fileStatus(f));
    }

    private FileStatus fileStatus(Path f) throws IOException {
        Path path = makeQualified(f);
        String key = pathToKey(path);
        if (key.isEmpty()) {
            return new OBSFileStatus(path, 0, 0, getShortUserName());
        }
        // Only the exact key and the key with a trailing slash are probed, so a directory that
        // exists only through deeper keys gives FileNotFoundException in this stub, whereas the
        // connector also lists the prefix to find such directories.
        for (String candidate : new String[] {key, key + "/"}) {
            try {
                ObjectMetadata metadata = obsClient.getObjectMetadata(bucket, candidate);
                long mtime = OBSCommonUtils.dateToLong(metadata.getLastModified());
                return candidate.endsWith("/") ? new OBSFileStatus(path, mtime, mtime, getShortUserName())
                    : new OBSFileStatus(metadata.getContentLength(), mtime, path, getDefaultBlockSize(path),
                        getShortUserName());
            } catch (ObsException e) {
                if (e.getResponseCode() != 404) {
                    throw OBSCommonUtils.translateException("getFileStatus", path, e);
                }
            }
        }
        throw new FileNotFoundException("No such file or directory: " + path);
    }

    private ListObjectsRequest request(Path dir, String delimiter) {
        String key = pathToKey(dir);
        return new ListObjectsRequest(bucket, key.isEmpty() ? "" : key + "/", null, delimiter, maxKeys);
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        return timed("listStatus", () -> statuses(f));
    }

    private FileStatus[] statuses(Path f) throws IOException {
        FileStatus status = fileStatus(f);
        if (status.isFile()) {
            return new FileStatus[] {status};
        }
        Path path = status.getPath();
        RemoteIterator<FileStatus> it = listing.createFileStatusListingIterator(path, request(path, "/"),
            OBSListing.ACCEPT_ALL, new OBSListing.AcceptAllButSelfAndS3nDirs(path));
        List<FileStatus> statuses = new ArrayList<>();
        while (it.hasNext()) {
            statuses.add(it.next());
        }
        return statuses.toArray(new FileStatus[0]);
    }

    @Override
    public RemoteIterator<LocatedFileStatus> listFiles(Path f, boolean recursive) throws IOException {
        return timed("listFiles", () -> files(f, recursive));
    }

    private RemoteIterator<LocatedFileStatus> files(Path f, boolean recursive) throws IOException {
        FileStatus status = fileStatus(f);
        if (status.isFile()) {
            return new OBSListing.SingleStatusRemoteIterator(OBSCommonUtils.toLocatedFileStatus(this, status));
        }
        Path path = status.getPath();
        return listing.createLocatedFileStatusIterator(listing.createFileStatusListingIterator(path,
            request(path, recursive ? null : "/"), OBSListing.ACCEPT_ALL, new OBSListing.AcceptFilesOnly(path)));
    }

    @Override
    public void close() throws IOException {
        timed("close", () -> {
            super.close();
            if (obsClient != null) {
                obsClient.close();
            }
            return null;
        });
        if (metricsConsumer != null) {
            metricsConsumer.close();
        }
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDir;
    }

    @Override
    public void setWorkingDirectory(Path newDir) {
        workingDir = makeQualified(newDir);
    }

    /**
     * Opening, like create, append, rename, delete and mkdirs below, always throws
     * UnsupportedOperationException in this stub, whereas the connector carries out these
     * operations against the store.
     */
    @Override
    public FSDataInputStream open(Path f, int bufferSize) {
        throw new UnsupportedOperationException("open");
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
        short replication, long blockSize, Progressable progress) {
        throw new UnsupportedOperationException("create");
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) {
        throw new UnsupportedOperationException("append");
    }

    @Override
    public boolean rename(Path src, Path dst) {
        throw new UnsupportedOperationException("rename");
    }

    @Override
    public boolean delete(Path f, boolean recursive) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) {
        throw new UnsupportedOperationException("mkdirs");
    }
}
