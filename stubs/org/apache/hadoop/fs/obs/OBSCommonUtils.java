/*
 * Stand-in for the object store connector's static helpers that OBSListing calls.
 */
package org.apache.hadoop.fs.obs;

import com.obs.services.exception.ObsException;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;

final class OBSCommonUtils {
    private static final int NOT_FOUND = 404;

    private OBSCommonUtils() {
    }

    static boolean objectRepresentsDirectory(String name, long size) {
        return !name.isEmpty() && name.endsWith("/") && size == 0L;
    }

    static Path keyToQualifiedPath(OBSFileSystem fs, String key) {
        return fs.makeQualified(new Path("/" + key));
    }

    static String stringify(ObsObject summary) {
        return summary.toString();
    }

    static long dateToLong(Date date) {
        return date == null ? 0L : date.getTime();
    }

    static FileStatus createFileStatus(Path keyPath, ObsObject summary, long blockSize, String owner) {
        long mtime = dateToLong(summary.getMetadata().getLastModified());
        if (objectRepresentsDirectory(summary.getObjectKey(), summary.getMetadata().getContentLength())) {
            return new OBSFileStatus(keyPath, mtime, mtime, owner);
        }
        return new OBSFileStatus(summary.getMetadata().getContentLength(), mtime, keyPath, blockSize, owner);
    }

    static LocatedFileStatus toLocatedFileStatus(OBSFileSystem fs, FileStatus status) throws IOException {
        return new LocatedFileStatus(status,
            status.isFile() ? fs.getFileBlockLocations(status, 0, status.getLen()) : null);
    }

    static ObjectListing listObjects(OBSFileSystem fs, ListObjectsRequest request) throws IOException {
        try {
            return fs.getObsClient().listObjects(request);
        } catch (ObsException e) {
            throw translateException("listObjects()", new Path("/" + request.getPrefix()), e);
        }
    }

    static ObjectListing continueListObjects(OBSFileSystem fs, ObjectListing previous) {
        return fs.getObsClient().listObjects(new ListObjectsRequest(previous.getBucketName(),
            previous.getPrefix(), previous.getNextMarker(), previous.getDelimiter(), previous.getMaxKeys()));
    }

    static IOException translateException(String operation, Path path, ObsException e) {
        String message = operation + " on " + path + ": " + e.getMessage();
        // Only response code 404 gets its own exception type here; every other code, access denied
        // included, becomes a plain IOException, unlike the connector's translation, which maps
        // more codes to specific exceptions.
        return e.getResponseCode() == NOT_FOUND ? new FileNotFoundException(message) : new IOException(message, e);
    }
}
