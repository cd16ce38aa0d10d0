/*
 * Refreshes the DataNode's namenode list when the dfs.nameservices.mappings value in hdfs-site.xml
 * changes. The inherited single-thread scheduler calls work every 15 s, starting after a first 15
 * s delay. The first run only records a baseline. Later runs compare against it, call
 * refreshNamenodes on a change, and then store the new value.
 */
package com.huawei.hadoop.plugins.datanode;

import com.huawei.hadoop.plugins.AbstractScheduledServicePlugin;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refresh all namenode list
 */
public class RefreshNameNodesPlugin extends AbstractScheduledServicePlugin {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(RefreshNameNodesPlugin.class);

    /**
     * Work interval in milliseconds
     */
    private static final long PERIOD_WORK_INTERVAL_MS = 15000;

    /**
     * DFS_NAMESERVICES_MAPPINGS
     */
    private static final String DFS_NAMESERVICES_MAPPINGS = "dfs.nameservices.mappings";


    /**
     * Current DataNOde service
     */
    private DataNode datanode;

    /**
     * Previous nameNODE mapping
     */
    private String previousNameServicesMapping;

    /**
     * Current nameNODE MAPPING
     */
    private String currentNameServicesMapping;

    /**
     * Is first run
     */
    private boolean isFirstRun = true;

    @Override
    public Class getServiceClass() {
        return DataNode.class;
    }

    @Override
    public long getInitialDelayMs() {
        return PERIOD_WORK_INTERVAL_MS;
    }

    @Override
    public long getIntervalMs() {
        return PERIOD_WORK_INTERVAL_MS;
    }

    @Override
    public void start(Object service) {
        // The DataNode is stored before super.start schedules work, so the first run never finds
        // it null.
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
        // If no nameservices has changed, skip
        if (!checkIfNameNodesChanges()) {
            return;
        }

        // Refresh
        datanode.refreshNamenodes();
        LOG.info("Refresh NameNode successfully.");

        // The baseline moves only after refreshNamenodes returns. If that call throws, the
        // scheduler logs the error and the next run sees the change again and retries.
        previousNameServicesMapping = currentNameServicesMapping;
    }

    /**
     * If namenode has changed, there will be a mapping updated
     *
     * @return if has changed
     */
    private boolean checkIfNameNodesChanges() {
        // Without default resources only hdfs-site.xml is read, and a fresh object each run picks
        // up edits to that file.
        Configuration conf = new Configuration(false);
        conf.addResource("hdfs-site.xml");
        // A missing key gives null, and StringUtils.equals treats null as equal to null, so
        // missing to missing is no change but missing to "x" is one.
        currentNameServicesMapping = conf.get(DFS_NAMESERVICES_MAPPINGS, null);

        // First time and not changed
        if (isFirstRun) {
            previousNameServicesMapping = currentNameServicesMapping;
            isFirstRun = false;
            return false;
        }

        // Second and later time and changed
        if (!StringUtils.equals(previousNameServicesMapping, currentNameServicesMapping)) {
            LOG.info("{} has changed: {} -> {}.", DFS_NAMESERVICES_MAPPINGS,
                    previousNameServicesMapping, currentNameServicesMapping);
            return true;
        }

        return false;
    }
}
