package com.huawei.hadoop.plugins.datanode;

import com.huawei.hadoop.plugins.AbstractScheduledServicePlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.datanode.StorageLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * Delete unused block pool
 */
public class DeleteUnusedBlockpoolPlugin extends AbstractScheduledServicePlugin {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(DeleteUnusedBlockpoolPlugin.class);

    /**
     * Work interval in milliseconds
     */
    private static final long PERIOD_WORK_INTERVAL_MS = 3600000;

    /**
     * The remain time after be marked to delete unused block pool
     */
    private static final long UNUSED_BLOCK_POOL_REMAIN_TIME = 604800000L;

    /**
     * Flag to mark many dirs or a directory to be deleted
     */
    private static final String DATA_DIR_DELETE_FLAG = "tobedelete";

    /**
     * Current dir name
     */
    private static final String DATA_DIR_CURRENT_DIR_NAME = "current";

    /**
     * Prefix of block pool
     */
    private static final String BLOCK_POOL_PREFIX = "BP-";

    /**
     * Block pool separator
     */
    private static final String BLOCK_POOL_SEPARATOR = "_";

    /**
     * Current DataNOde service
     */
    private DataNode datanode;

    @Override
    public Class getServiceClass() {
        return DataNode.class;
    }

    @Override
    public long getInitialDelayMs() {
        // The first run waits a full hour, so a freshly started DataNode is not scanned at once.
        return PERIOD_WORK_INTERVAL_MS;
    }

    @Override
    public long getIntervalMs() {
        return PERIOD_WORK_INTERVAL_MS;
    }

    @Override
    public void start(Object service) {
        // The DataNode must be stored before super.start schedules work, which reads it.
        this.datanode = (DataNode) service;
        super.start(service);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void work() throws Exception {
        // If datanode is starting, skip
        if (!datanode.isDatanodeFullyStarted()) {
            return;
        }

        // If not all namenode have benn started, skip
        String currentNameNodeAddress = datanode.getNamenodeAddresses();
        // A "null" in the address string means some NameNode has no known block pool yet, so
        // deciding what is unused would be premature.
        if (currentNameNodeAddress.contains("null")) {
            return;
        }

        // Get blockpools
        @SuppressWarnings("unchecked")
        Map<String, String> nnAddressInfo = (Map<String, String>) JSON.parse(currentNameNodeAddress);
        // The JSON maps NameNode addresses to block pool ids; the set removes duplicates when
        // several NameNodes share one pool.
        Set<String> currentBlockPools = new HashSet<>(nnAddressInfo.values());
        if (currentBlockPools.isEmpty()) {
            return;
        }

        // Get all block pool directories
        Configuration conf = new Configuration(false);
        conf.addResource("hdfs-site.xml");
        Collection<String> internalNameservices = conf.getStringCollection(DFSConfigKeys.DFS_INTERNAL_NAMESERVICES_KEY);

        // If dfs.internal.nameservices is not equal with nameNodeBlockpools, skip
        if (internalNameservices.size() != currentBlockPools.size()) {
            LOG.info("The length of internal nameservices({}) is not equal with the length of block pools({}), skip.",
                    internalNameservices, currentBlockPools);
            return;
        }

        List<StorageLocation> storageLocations = DataNode.getStorageLocations(conf);
        for (StorageLocation storageLocation : storageLocations) {
            String dataDir = storageLocation.getUri().getPath();
            checkAndDeleteBlockPool(dataDir, currentBlockPools);
        }
    }

    /**
     * 1. Mark block pool if need
     * 2. Delete block pool if need
     *
     * @param dataDir           data directory
     * @param currentBlockPools current all block pools.
     */
    private void checkAndDeleteBlockPool(String dataDir, Set<String> currentBlockPools) {
        // Get block pool dirs
        File blockPoolParentDir = new File(dataDir, DATA_DIR_CURRENT_DIR_NAME);
        if (!blockPoolParentDir.isDirectory()) {
            return;
        }
        final File[] blockPoolDirs = blockPoolParentDir.listFiles();
        if (blockPoolDirs == null) {
            return;
        }

        // Check block pool dirs
        for (File bpdir : blockPoolDirs) {
            String bpdirName = bpdir.getName();
            if (!bpdirName.startsWith(BLOCK_POOL_PREFIX)) {
                // Skip non-blockpool dir
                continue;
            }

            // Unmarked and not current: append "_tobedelete_<millis>" instead of deleting, giving
            // a grace period.
            if (!bpdirName.contains(DATA_DIR_DELETE_FLAG) && !currentBlockPools.contains(bpdirName)) {
                // Should mark to delete
                renameUsedToDelete(bpdir);
            } else if (bpdirName.contains(DATA_DIR_DELETE_FLAG) &&
                    currentBlockPools.contains(StringUtils.substringBefore(bpdirName, BLOCK_POOL_SEPARATOR))) {
                // Should not delete
                renameDeleteToUsed(bpdir);
            } else if (bpdirName.contains(DATA_DIR_DELETE_FLAG) && shouldDelete(bpdirName)) {
                // Need deleting
                deleteResidualData(bpdir);
            }
        }
    }

    /**
     * delete residual data.
     */
    private void deleteResidualData(File bpdir) {
        try {
            // Failures are only logged, so one undeletable directory does not stop the scan of the
            // others.
            if (FileUtil.fullyDelete(bpdir)) {
                LOG.info("Success to delete {}.", bpdir.getName());
            } else {
                LOG.error("Fail to delete {}.", bpdir.getName());
            }
        } catch (Exception e) {
            LOG.error("Fail to delete {}.", bpdir.getName(), e);
        }
    }

    /**
     * Check data if exceed UNUSED_BLOCK_POOL_REMAIN_TIME.
     *
     * @param bpdirName the name of block pool directory.
     * @return boolean if need delete,return true, else return false.
     */
    private boolean shouldDelete(String bpdirName) {
        // The mark time is the text after the last "_"; a marked name not ending in digits throws
        // NumberFormatException, which leaves this scan.
        long markTime = Long.parseLong(StringUtils.substringAfterLast(bpdirName, BLOCK_POOL_SEPARATOR));
        long now = System.currentTimeMillis();
        // 604800000 ms is 7 days; for example a directory marked at 1000 is deleted from time
        // 604801000 on.
        if (now - markTime >= UNUSED_BLOCK_POOL_REMAIN_TIME) {
            return true;
        }
        return false;
    }

    /**
     * Rename timestamp block pool directory to dirInTheUse.
     *
     * @param bpdir the name of timestamps block pool directory.
     */
    private void renameDeleteToUsed(File bpdir) {
        File targetDir = null;
        try {
            // Strip the suffix from the directory name only, the parent path may contain separators too
            File canonicalDir = bpdir.getCanonicalFile();
            // The pool id is the text before the first "_", e.g. "BP-1-2_tobedelete_1000" gives
            // "BP-1-2".
            String bpDirInUse = StringUtils.substringBefore(canonicalDir.getName(), BLOCK_POOL_SEPARATOR);
            targetDir = new File(canonicalDir.getParentFile(), bpDirInUse);
            FileUtil.replaceFile(bpdir, targetDir);
            LOG.info("Success to rename {} to {}.", bpdir, targetDir);
        } catch (IOException e) {
            LOG.error("Fail to rename {} to {}.", bpdir, targetDir, e);
        }
    }

    /**
     * Rename block pool directory to timestamp directory.
     *
     * @param bpdir the name of block pool directory.
     */
    private void renameUsedToDelete(File bpdir) {
        // append current timestamp to the name of bpdir dir:
        StringBuilder dirName = new StringBuilder()
                .append(bpdir.getAbsoluteFile())
                .append(BLOCK_POOL_SEPARATOR)
                .append(DATA_DIR_DELETE_FLAG)
                .append(BLOCK_POOL_SEPARATOR)
                .append(System.currentTimeMillis());

        File targetDir = new File(dirName.toString());
        try {
            FileUtil.replaceFile(bpdir, targetDir);
            LOG.info("Success to rename {} to {}.", bpdir, targetDir);
        } catch (Exception e) {
            LOG.error("Fail to rename {} to {}.", bpdir, targetDir, e);
        }
    }
}
