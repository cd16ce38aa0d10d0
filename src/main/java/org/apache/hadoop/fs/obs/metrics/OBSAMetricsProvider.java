/*
 * Collects per-operation metrics for the OBS file system and sends them to a metrics endpoint. The
 * constructor reads the endpoint, the operation list and the retry count from the configuration,
 * and builds one OBSAOperationMetrics per listed operation. It then starts two daemon threads: a
 * MetricsComputer that shares the bounded record queue and the metrics map, and a MetricsSender
 * that is given this provider. putMetrics is the producer side of the queue. A shutdown hook stops
 * both threads and, unless the closed flag is set, drains the queue and posts one final record.
 */
package org.apache.hadoop.fs.obs.metrics;

import com.huawei.mrs.common.CollectionUtils;
import com.huawei.mrs.common.OkHttpUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.SocketException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.obs.BasicMetricsConsumer;
import org.apache.hadoop.fs.obs.pojo.OBSARecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OBSAMetricsProvider implements BasicMetricsConsumer {
    public static final Logger LOG = LoggerFactory.getLogger(OBSAMetricsProvider.class);
    /**
     * Comma-separated operation list used when mrs.meta.obs.metric.names is unset; each entry must
     * resolve through OBSAMetricType.getByName.
     */
    private static final String DEFAULT_METRICS =  "listStatus,rename,create,delete,getFileStatus,append,mkdirs,"
        + "open,getContentSummary,createNonRecursive,copyFromLocalFile,listFiles,listLocatedStatus,closeFileSystem,"
        + "closeOutputStream,read,readFully,write,hflush,hsync";
    private static final String DEFAULT_META_METRICS_URL = "http://127.0.0.1:23443/rest/meta/obs";
    private static final String APPLICATION_PREFIX = "application_";

    // configuration variable in core-site.xml
    private static final String MRS_META_METRICS_URL = "mrs.meta.obs.url";
    private static final String OBS_METHOD = "mrs.meta.obs.metric.names";
    private static final String SEND_NUMRETRIES = "mrs.meta.obs.metric.send.numretries";
    // the queue size of the metric record
    private static final int QUEUE_SIZE = 100_000;
    /**
     * Built as serverUrl plus "/record"; here only the shutdown hook posts to it directly.
     */
    private final String recordUrl;
    private final String serverUrl;
    private final String supportMetrics;
    private final String appInfo;
    private final MetricsSender metricsSender;
    private final MetricsComputer metricsComputer;
    /**
     * Bounded at QUEUE_SIZE; putMetrics fills it, and both MetricsComputer and the shutdown hook's
     * drain take from it.
     */
    private final LinkedBlockingQueue<MetricRecord> recordQueue;
    // metrics map
    private final HashMap<String, OBSAOperationMetrics> opMetricsMap = new HashMap<String, OBSAOperationMetrics>();
    private final int numRetries;
    /**
     * Reassigned for every listed operation in initOperationMetrics, so afterwards it holds the
     * holder for the last one.
     */
    private OBSAOperationMetrics obsaOperationMetrics;
    /**
     * Changed only through setClosed; close() does not touch it.
     */
    private boolean isClosed = false;

    public OBSAMetricsProvider(URI name, Configuration conf) {
        this.serverUrl = conf.get(MRS_META_METRICS_URL, DEFAULT_META_METRICS_URL);
        this.supportMetrics = conf.get(OBS_METHOD, DEFAULT_METRICS);
        // Defaults to 2 and is exposed only through getNumRetries.
        this.numRetries = conf.getInt(SEND_NUMRETRIES, 2);
        this.recordUrl = serverUrl + "/record";

        this.recordQueue = new LinkedBlockingQueue<MetricRecord>(QUEUE_SIZE);
        this.appInfo = getAppInfo();

        // The map is filled before either thread starts, so MetricsComputer and MetricsSender
        // never see it half built.
        initOperationMetrics();

        metricsSender = new MetricsSender(this);
        metricsSender.setDaemon(true);
        metricsSender.start();

        metricsComputer  = new MetricsComputer(appInfo, opMetricsMap, recordQueue);
        metricsComputer.setDaemon(true);
        metricsComputer.start();

        initShutdownHook();
    }

    /**
     * Each holder gets its own registry named after the operation type and is keyed in
     * opMetricsMap by the resolved enum constant's toString().
     */
    private void initOperationMetrics() {
        // Entries are split on commas and trimmed before getByName.
        Arrays.stream(supportMetrics.split(",")).map(x -> OBSAMetricType.getByName(x.trim())).forEach(type -> {
            obsaOperationMetrics = new OBSAOperationMetrics(createRegistry(type), type.getMetricName());
            CollectionUtils.computeIfAbsent(opMetricsMap, type.toString(), obsaOperationMetrics, () -> {});
        });
    }

    private MetricRegistry createRegistry(OBSAMetricType type) {
        return new MetricRegistry(new MetricRegistryInfo(type.getMetricName(), type.getMetricDescription()));
    }

    /**
     * Returns null for an operation that was not configured; the key has to be type.toString() of
     * the constant, as stored by initOperationMetrics.
     */
    public OBSAOperationMetrics getMetric(String type) {
        return opMetricsMap.get(type);
    }

    /**
     * put MetricRecord to queue
     *
     * @param metricRecord the record to enqueue
     * @return false if the provider is closed or the queue is full
     */
    @Override
    public boolean putMetrics(MetricRecord metricRecord) {
        // Once closed, records are rejected without touching the queue.
        if (isClosed) {
            return false;
        }
        // offer does not block: with 100,000 records already waiting, the new record is dropped
        // and logged.
        if (!recordQueue.offer(metricRecord)) {
            LOG.warn("The metrics queue is full, discard the metric {}", metricRecord);
            return false;
        }
        return true;
    }

    /**
     * Cuts the classpath at the first "application_" and keeps everything up to the next ':'.
     * Example: "/lib/a.jar:/tmp/application_1_0002/x.jar:/lib/b.jar" becomes
     * "application_1_0002/x.jar:/lib/b.jar" and then "application_1_0002/x.jar". Returns null when
     * the prefix is absent, and that null is what MetricsComputer receives.
     */
    private String getAppInfo() {
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        String classPath = rmb.getClassPath();
        if (classPath.contains(APPLICATION_PREFIX)) {
            classPath = classPath.substring(classPath.indexOf(APPLICATION_PREFIX)); 
            // If no ':' follows the id, the rest of the classpath is taken.
            return classPath.split(":")[0];
        }
        return null;
    }

    private void initShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                LOG.debug("Start shutdownHook thread.");
                // close() stops and interrupts both threads but leaves isClosed as it is, so the
                // final flush below runs unless setClosed(true) was called earlier.
                close();
                if (isClosed) {
                    return;
                }
                MetricRecord metricRecord = null;
                // The computer thread has just been told to stop, so records still queued are
                // folded into the shared metrics here on the hook thread.
                while ((metricRecord = recordQueue.poll()) != null) {
                    metricsComputer.computeMetrics(metricRecord);
                }
                // The final record uses a new slot id and counter 0.
                String slotId = metricsSender.getNewSlotId();
                long counter = 0;
                OBSARecord obsaRecord = metricsSender.getObsaRecord(slotId, counter);
                try {
                    String jsonString = new ObjectMapper().writeValueAsString(obsaRecord);
                    LOG.debug("Post obsaRecord: {}", jsonString);
                    // Only one post is attempted here; numRetries plays no part in this send.
                    OkHttpUtil.postRecord(recordUrl, jsonString);
                } catch (SocketException e) {
                    LOG.debug("Connect meta failed, Exception: ", e);
                } catch (JsonProcessingException e) {
                    LOG.error("Process obsaRecord json error, Exception: ", e);
                }
           }
       }, "ShutdownHook"));
    }

    @Override
    public void close() {
        if (metricsComputer != null) {
            metricsComputer.close();
            metricsComputer.interrupt();
        }
        if (metricsSender != null) {
            metricsSender.close();
            metricsSender.interrupt();
        }
    }

    /**
     * Setting true makes putMetrics reject records and makes the shutdown hook skip its final
     * flush.
     */
    protected void setClosed(boolean closed) {
        isClosed = closed;
    }

    protected boolean isClosed() {
        return isClosed;
    }

    protected String getServerUrl() {
        return serverUrl;
    }

    protected HashMap<String, OBSAOperationMetrics> getOpMetricsMap() {
        return opMetricsMap;
    }

    protected int getNumRetries() {
        return numRetries;
    }
}
