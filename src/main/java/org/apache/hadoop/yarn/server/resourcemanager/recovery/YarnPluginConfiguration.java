package org.apache.hadoop.yarn.server.resourcemanager.recovery;

/**
 * Configuration parameters specific to the plugin implementation
 */
public class YarnPluginConfiguration {

    /**
     * Holds constants only and is never instantiated.
     */
    private YarnPluginConfiguration() {
    }

    public static final String RM_PREFIX = "yarn.resourcemanager.";

    /**
     * Flag to enable/disable parallel state fetching feature.
     */
    public static final String RM_ZK_STATE_STORE_ASYNC_FETCH =
            RM_PREFIX + "state-store.async.load";

    /**
     * Parallel fetching stays off unless the key is set to true.
     */
    public static final boolean RM_ZK_STATE_STORE_ASYNC_FETCH_DEFAULT = false;


    /**
     * Number of threads to read app attempts in parallel.
     */
    public static final String RM_ZK_STATE_STORE_ASYNC_FETCH_THREADS =
            RM_PREFIX + "zk-state-store.num-fetch-threads";

    public static final int RM_ZK_STATE_STORE_ASYNC_FETCH_THREADS_DEFAULT = 20;
}
