package org.apache.hadoop.fs.obs;

import com.obs.services.exception.ObsException;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OBS 对象列表功能，作为OBSFileSystem方法实现支持类包含.
 */
class OBSListing {
    /**
     * A Path filter which accepts all filenames.
     */
    static final PathFilter ACCEPT_ALL =
            new PathFilter() {
                @Override
                public boolean accept(final Path file) {
                    return true;
                }

                @Override
                public String toString() {
                    return "ACCEPT_ALL";
                }
            };

    private static final Logger LOG =
            LoggerFactory.getLogger(OBSListing.class);

    private final OBSFileSystem owner;

    OBSListing(final OBSFileSystem ownerFS) {
        this.owner = ownerFS;
    }

    /**
     * Builds the listing chain. The ObjectListingIterator constructor issues the first listObjects
     * call right away, so a failure there surfaces from this method as an IOException, not from
     * the first hasNext().
     */
    FileStatusListingIterator createFileStatusListingIterator(
            final Path listPath,
            final ListObjectsRequest request,
            final PathFilter filter,
            final FileStatusAcceptor acceptor)
            throws IOException {
        return new FileStatusListingIterator(
                new ObjectListingIterator(listPath, request),
                filter,
                acceptor);
    }

    /**
     * Create a located status iterator over a file status iterator.
     *
     * @param statusIterator an iterator over the remote status entries
     * @return a new remote iterator
     */
    LocatedFileStatusIterator createLocatedFileStatusIterator(
            final RemoteIterator<FileStatus> statusIterator) {
        return new LocatedFileStatusIterator(statusIterator);
    }

    /**
     * Interface to implement by the logic deciding whether to accept a summary
     * entry or path as a valid file or directory.
     */
    interface FileStatusAcceptor {

        /**
         * Predicate to decide whether or not to accept a summary entry.
         *
         * @param keyPath qualified path to the entry
         * @param summary summary entry
         * @return true if the entry is accepted (i.e. that a status entry
         * should be generated.
         */
        boolean accept(Path keyPath, ObsObject summary);

        /**
         * Predicate to decide whether or not to accept a prefix.
         *
         * @param keyPath qualified path to the entry
         * @param prefix  common prefix in listing.
         * @return true if the entry is accepted (i.e. that a status entry
         * should be generated.)
         */
        boolean accept(Path keyPath, String prefix);
    }

    /**
     * A remote iterator which only iterates over a single {@code LocatedFileStatus} value.
     *
     * <p>If the status value is null, the iterator is empty. Otherwise,
     * return the status value once. This iterator will not perform any
     * filtering of the status entry.</p>
     */
    static final class SingleStatusRemoteIterator
            implements RemoteIterator<LocatedFileStatus> {

        /**
         * The status to return; set to {@code null} after the first iteration.
         */
        private LocatedFileStatus status;

        /**
         * Constructor.
         *
         * @param locatedFileStatus status value: may be null, in which case the
         *                          iterator is empty.
         */
        SingleStatusRemoteIterator(final LocatedFileStatus locatedFileStatus) {
            this.status = locatedFileStatus;
        }

        @Override
        public boolean hasNext() {
            return status != null;
        }

        @Override
        public LocatedFileStatus next() {
            if (hasNext()) {
                LocatedFileStatus s = this.status;
                // Clearing the field makes the next hasNext() return false, so the status is
                // handed out at most once.
                status = null;
                return s;
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    /**
     * Accept all entries except those which map to OBS pseudo objects or
     * directory markers.
     */
    static class AcceptFilesOnly implements FileStatusAcceptor {
        private final Path qualifiedPath;

        AcceptFilesOnly(final Path path) {
            this.qualifiedPath = path;
        }

        /**
         * Reject a summary entry if the key path is the qualified Path,
         * it ends with {@code "_$folder$"}, or it represents a directory.
         *
         * @param keyPath qualified path to the entry
         * @param summary summary entry
         * @return true if the entry is accepted (i.e. that a status entry
         * should be generated.
         */
        @Override
        public boolean accept(final Path keyPath, final ObsObject summary) {
            // getMetadata() is read here, so every summary passed in must carry metadata. All
            // three checks must pass for a plain file to be accepted.
            return !keyPath.equals(qualifiedPath)
                    && !summary.getObjectKey().endsWith("_$folder$")
                    && !OBSCommonUtils.objectRepresentsDirectory(
                    summary.getObjectKey(),
                    summary.getMetadata().getContentLength());
        }

        /**
         * Accept no directory paths.
         *
         * @param keyPath qualified path to the entry
         * @param prefix  common prefix in listing.
         * @return false, always
         */
        @Override
        public boolean accept(final Path keyPath, final String prefix) {
            return false;
        }
    }

    /**
     * Accept all entries except the base path and those which map to OBS pseudo
     * objects or directory markers.
     */
    static class AcceptAllButSelfAndS3nDirs implements FileStatusAcceptor {

        /**
         * Base path.
         */
        private final Path qualifiedPath;

        /**
         * Constructor.
         *
         * @param path an already-qualified path.
         */
        AcceptAllButSelfAndS3nDirs(final Path path) {
            this.qualifiedPath = path;
        }

        /**
         * Reject a summary entry if the key path is the qualified Path, or
         * it ends with {@code "_$folder$"}.
         *
         * @param keyPath qualified path to the entry
         * @param summary summary entry
         * @return true if the entry is accepted (i.e. that a status entry
         * should be generated.)
         */
        @Override
        public boolean accept(final Path keyPath, final ObsObject summary) {
            // Unlike AcceptFilesOnly, there is no objectRepresentsDirectory check. An object that
            // AcceptFilesOnly would drop as a directory is accepted here unless it is the base
            // path.
            return !keyPath.equals(qualifiedPath) &&
                    !summary.getObjectKey().endsWith(
                            "_$folder$");
        }

        /**
         * Accept all prefixes except the one for the base path, "self".
         *
         * @param keyPath qualified path to the entry
         * @param prefix  common prefix in listing.
         * @return true if the entry is accepted (i.e. that a status entry
         * should be generated.
         */
        @Override
        public boolean accept(final Path keyPath, final String prefix) {
            // Only the base path's own prefix is rejected. The prefix string itself is not
            // examined.
            return !keyPath.equals(qualifiedPath);
        }
    }

    /**
     * Wraps up object listing into a remote iterator which will ask for more
     * listing data if needed.
     * <p>
     * <p>This is a complex operation, especially the process to determine
     * if there are more entries remaining. If there are no more results
     * remaining in the (filtered) results of the current listing request,
     * and the current listing is truncated, then a new request is made
     * to obtain more listing results.</p>
     * <p>
     * <p>The output of this operation is a remote iterator.</p>
     * </p>
     * <p>
     * <p>Thread safety: None.</p>
     */
    class FileStatusListingIterator implements RemoteIterator<FileStatus> {

        /**
         * Source of objects.
         */
        private final ObjectListingIterator source;

        /**
         * Filter of paths from API call.
         */
        private final PathFilter filter;

        /**
         * Filter of entries from file status.
         */
        private final FileStatusAcceptor acceptor;

        /**
         * Number of entries in the current batch.
         */
        private int batchSize;

        /**
         * Iterator over the current set of results.
         */
        private ListIterator<FileStatus> statusBatchIterator;

        /**
         * Create an iterator over file status entries.
         *
         * @param listPath           the listing iterator from a listObjects call.
         * @param pathFilter         the filter on which paths
         *                           to accept
         * @param fileStatusAcceptor the class/predicate to decide which entries
         *                           to accept in the listing based on the full file status.
         * @throws IOException IO Problems
         */
        FileStatusListingIterator(
                final ObjectListingIterator listPath,
                final PathFilter pathFilter,
                final FileStatusAcceptor fileStatusAcceptor)
                throws IOException {
            // The constructor ends by calling requestNextBatch, so statusBatchIterator is set
            // before hasNext() or next() can run.
            this.source = listPath;
            this.filter = pathFilter;
            this.acceptor = fileStatusAcceptor;
            // build the first set of results. This will not trigger any
            // remote IO, assuming the source iterator is valid.
            requestNextBatch();
        }

        @Override
        public boolean hasNext() throws IOException {
            // Once the current batch is used up, this keeps fetching listings until one has an
            // accepted entry or the listing ends. It may therefore block on remote calls and throw
            // IOException.
            return statusBatchIterator.hasNext() || requestNextBatch();
        }

        @Override
        public FileStatus next() throws IOException {
            // hasNext() also refills the batch, so next() still moves across batch boundaries when
            // no hasNext() call came first.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return statusBatchIterator.next();
        }

        /**
         * Try to retrieve another batch.
         * Note that for the initial batch,
         * {@link ObjectListingIterator} does not generate a request;
         * it simply returns the initial set.
         *
         * @return true if a new batch was created.
         * @throws IOException IO problems
         */
        private boolean requestNextBatch() throws IOException {
            // look for more object listing batches being available
            while (source.hasNext()) {
                // if available, retrieve it and build the next status
                if (buildNextStatusBatch(source.next())) {
                    // this batch successfully generated entries matching
                    // the filters/acceptors;
                    // declare that the request was successful
                    return true;
                } else {
                    // A batch whose entries were all filtered out does not end iteration. The loop
                    // moves on while the source still reports a truncated listing.
                    LOG.debug("All entries in batch were filtered...continuing");
                }
            }
            // if this code is reached, it means that all remaining
            // object lists have been retrieved, and there are no new entries
            // to return.
            return false;
        }

        /**
         * Build the next status batch from a listing.
         *
         * @param objects the next set of objects in a listing
         * @return true if the operation succeeded in generating entries;
         * i.e. that the next hasNext() call will find at least one entry.
         */
        private boolean buildNextStatusBatch(final ObjectListing objects) {
            // counters for debug logs
            int added = 0;
            int ignored = 0;
            // list to fill in with results. Initial size will be list maximum.
            List<FileStatus> stats =
                    new ArrayList<>(
                            objects.getObjects().size()
                                    +
                                    objects
                                            .getCommonPrefixes()
                                            .size());
            // objects
            for (ObsObject summary : objects.getObjects()) {
                String key = summary.getObjectKey();

                // Keys are qualified against the owning filesystem so acceptors can compare them
                // by equals() with the already-qualified base path.
                Path keyPath = OBSCommonUtils.keyToQualifiedPath(owner, key);
                // The guard avoids building the stringify output when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}: {}",
                            keyPath,
                            OBSCommonUtils.stringify(summary));
                }
                // Skip over keys that are ourselves and old FILESYSTEM _$folder$ files
                if (acceptor.accept(keyPath, summary)
                        && filter.accept(keyPath)) {
                    // Block size and user name come from the owning filesystem, not from the
                    // object.
                    FileStatus status = OBSCommonUtils.createFileStatus(keyPath, summary,
                            owner.getDefaultBlockSize(keyPath), owner.getShortUserName());
                    LOG.debug("Adding: {}", status);
                    stats.add(status);
                    added++;
                } else {
                    LOG.debug("Ignoring: {}", keyPath);
                    ignored++;
                }
            }

            // prefixes: always directories
            for (ObsObject prefix : objects.getExtenedCommonPrefixes()) {
                String key = prefix.getObjectKey();
                Path keyPath = OBSCommonUtils.keyToQualifiedPath(owner, key);
                // Prefixes go through the String overload of accept. An acceptor such as
                // AcceptFilesOnly therefore drops every directory here.
                if (acceptor.accept(keyPath, key)
                        && filter.accept(keyPath)) {
                    // A prefix with no last-modified time is given the current wall-clock time, so
                    // its reported time can differ between listings.
                    long lastModified =
                            prefix.getMetadata().getLastModified() == null ? System.currentTimeMillis() :
                                    OBSCommonUtils.dateToLong(prefix.getMetadata().getLastModified());
                    // Directory entries use the same value for modification and access time.
                    FileStatus status = new OBSFileStatus(keyPath, lastModified, lastModified, owner.getShortUserName());
                    LOG.debug("Adding directory: {}", status);
                    added++;
                    stats.add(status);
                } else {
                    LOG.debug("Ignoring directory: {}", keyPath);
                    ignored++;
                }
            }

            // finish up
            batchSize = stats.size();
            // This replaces the previous batch. requestNextBatch is only reached from the
            // constructor or after the old iterator is exhausted, so no unread entries are lost.
            statusBatchIterator = stats.listIterator();
            boolean hasNext = statusBatchIterator.hasNext();
            LOG.debug("Added {} entries; ignored {}; hasNext={}; hasMoreObjects={}",
                    added,
                    ignored,
                    hasNext,
                    objects.isTruncated());
            // True only if this listing gave at least one accepted entry. False lets
            // requestNextBatch try the next listing.
            return hasNext;
        }


        /**
         * Get the number of entries in the current batch.
         *
         * @return a number, possibly zero.
         */
        public int getBatchSize() {
            return batchSize;
        }
    }

    /**
     * Wraps up OBS {@code ListObjects} requests in a remote iterator
     * which will ask for more listing data if needed.
     * <p>
     * That is:
     * <p>
     * <p>1. The first invocation of the {@link #next()} call will return the results of the first request, the one created during the construction of the
     * instance.</p>
     * <p>
     * <p>2. Second and later invocations will continue the ongoing listing,
     * calling {@link OBSCommonUtils#continueListObjects(OBSFileSystem, ObjectListing)} to build the new
     * request.</p>
     * <p>
     * <p>Thread safety: none.</p>
     */
    class ObjectListingIterator implements RemoteIterator<ObjectListing> {

        /**
         * The path listed.
         */
        private final Path listPath;

        /**
         * The most recent listing results.
         */
        private ObjectListing objects;

        /**
         * Indicates whether more objects need to be listed or not.
         */
        private boolean firstListing = true;

        /**
         * Count of how many listings have been requested (including initial
         * result).
         */
        private int listingCount = 1;

        /**
         * Read once at construction. In this class it is used only in the debug message.
         */
        private int maxKeys;

        /**
         * Constructor -calls {@link OBSCommonUtils#listObjects(OBSFileSystem, ListObjectsRequest)} on the request to build
         * the initial result.
         *
         * @param path          path listed
         * @param request       initial request to make
         * @throws IOException if the initial listing fails
         */
        ObjectListingIterator(
                final Path path,
                final ListObjectsRequest request)
                throws IOException {
            this.listPath = path;
            this.maxKeys = owner.getMaxKeys();
            // The first listing is fetched eagerly: construction blocks on remote IO and the first
            // next() does not.
            this.objects = OBSCommonUtils.listObjects(owner, request);
        }

        /**
         * Declare that the iterator has data if it is either is the initial
         * iteration or it is a later one and the last listing obtained was
         * incomplete.
         */
        @Override
        public boolean hasNext() {
            // firstListing keeps this true for the initial result even when that result is not
            // truncated, so a single-page listing is still returned once.
            return firstListing || objects.isTruncated();
        }

        /**
         * Ask for the next listing.
         * For the first invocation,
         * this returns the initial set, with no remote IO.
         * For later requests, OBS will be queried, hence the calls may block
         * or fail.
         *
         * @return the next object listing.
         * @throws IOException         if a query made of OBS fails.
         * @throws NoSuchElementException if there is no more data to list.
         */
        @Override
        public ObjectListing next() throws IOException {
            if (firstListing) {
                // on the first listing, don't request more data.
                // Instead just clear the firstListing flag so that it future
                // calls will request new data.
                firstListing = false;
            } else {
                try {
                    // Reached only when next() is called after hasNext() would have returned
                    // false.
                    if (!objects.isTruncated()) {
                        // nothing more to request: fail.
                        throw new NoSuchElementException(
                                "No more results in listing of " + listPath);
                    }
                    // need to request a new set of objects.
                    LOG.debug("[{}], Requesting next {} objects under {}",
                            listingCount, maxKeys, listPath);
                    // The continuation is built from the previous page, so objects must hold the
                    // latest page when this runs.
                    objects = OBSCommonUtils.continueListObjects(owner,
                            objects);
                    listingCount++;
                    LOG.debug("New listing status: {}", this);
                } catch (ObsException e) {
                    // Only ObsException is caught. It is rethrown via translateException with the
                    // operation name and listPath.
                    throw OBSCommonUtils.translateException("listObjects()",
                            listPath, e);
                }
            }
            return objects;
        }

        @Override
        public String toString() {
            return "Object listing iterator against " + listPath + "; listing count "
                    + listingCount + "; isTruncated=" + objects.isTruncated();
        }
    }

    /**
     * Take a remote iterator over a set of {@link FileStatus} instances and
     * return a remote iterator of {@link LocatedFileStatus} instances.
     */
    class LocatedFileStatusIterator
            implements RemoteIterator<LocatedFileStatus> {
        private final RemoteIterator<FileStatus> statusIterator;

        /**
         * Constructor.
         *
         * @param statusRemoteIterator an iterator over the remote status entries
         */
        LocatedFileStatusIterator(
                final RemoteIterator<FileStatus> statusRemoteIterator) {
            this.statusIterator = statusRemoteIterator;
        }

        @Override
        public boolean hasNext() throws IOException {
            return statusIterator.hasNext();
        }

        @Override
        public LocatedFileStatus next() throws IOException {
            // Each entry is converted lazily, one per next() call.
            return OBSCommonUtils.toLocatedFileStatus(owner,
                    statusIterator.next());
        }
    }
}
