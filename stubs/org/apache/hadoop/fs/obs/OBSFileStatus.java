/*
 * Stand-in for the object store connector's file status.
 */
package org.apache.hadoop.fs.obs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class OBSFileStatus extends FileStatus {
    private static final long serialVersionUID = 1L;

    /**
     * A directory.
     */
    public OBSFileStatus(Path path, long modificationTime, long accessTime, String owner) {
        super(0, true, 1, 0, modificationTime, accessTime, null, owner, owner, path);
    }

    /**
     * A file.
     */
    public OBSFileStatus(long length, long modificationTime, Path path, long blockSize, String owner) {
        super(length, false, 1, blockSize, modificationTime, modificationTime, null, owner, owner, path);
    }
}
