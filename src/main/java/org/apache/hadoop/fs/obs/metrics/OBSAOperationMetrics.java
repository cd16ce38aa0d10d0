/*
 * Holds the eight metrics kept for one operation type: submitted and failed counts, total,
 * maximum, minimum and average times, and recorders for failed and most costly operations. All of
 * them are registered in one MetricRegistry under names formed from a prefix plus a fixed suffix.
 * OBSAMetricsProvider builds one instance per configured operation, and reset returns every metric
 * to its starting state.
 */
package org.apache.hadoop.fs.obs.metrics;

import com.huawei.mrs.common.Counter;
import com.huawei.mrs.common.Recorder;
import com.huawei.mrs.common.Timer;

public class OBSAOperationMetrics {
    private static final String SUBMITTED_COUNT = "SubmittedCount";
    private static final String TIME = "Time";
    private static final String FAILED_COUNT = "FailedCount";
    private static final String MAX_TIME = "MaxTime";
    private static final String MIN_TIME = "MinTime";
    private static final String AVG_TIME = "AvgTime";
    private static final String FAILED_OPERATION = "FailedOperation";
    private static final String MAX_COST_OPERATION = "MaxCostOperation";

    private final Counter runCounter;
    private final Timer runTime;
    private final Counter failedCounter;
    private final Timer maxTime;
    private final Timer minTime;
    private final Timer avgTime;
    private final Recorder failedOp;
    private final Recorder maxCostOp;

    /**
     * Names join prefix and suffix with no separator, so a prefix p yields pSubmittedCount, pTime
     * and pMaxCostOperation. reset runs last, so a new instance already has its minimum primed.
     */
    public OBSAOperationMetrics(MetricRegistry registry, String metricNamePrefix) {
        runCounter = registry.counter(metricNamePrefix + SUBMITTED_COUNT);
        runTime = registry.timer(metricNamePrefix + TIME);
        failedCounter = registry.counter(metricNamePrefix + FAILED_COUNT);
        maxTime = registry.timer(metricNamePrefix + MAX_TIME);
        minTime = registry.timer(metricNamePrefix + MIN_TIME);
        avgTime = registry.timer(metricNamePrefix + AVG_TIME);
        failedOp = registry.recorder(metricNamePrefix + FAILED_OPERATION);
        maxCostOp = registry.recorder(metricNamePrefix + MAX_COST_OPERATION);

        reset();
    }

    public Counter getRunCounter() {
        return runCounter;
    }

    public Timer getRunTime() {
        return runTime;
    }

    public Counter getFailedCounter() {
        return failedCounter;
    }

    public Timer getMaxTime() {
        return maxTime;
    }

    public Timer getMinTime() {
        return minTime;
    }

    public Timer getAvgTime() {
        return avgTime;
    }

    public Recorder getFailedOp() {
        return failedOp;
    }

    public Recorder getMaxCostOp() {
        return maxCostOp;
    }

    /**
     * Zeroes the counters and the other timers and clears both recorders. The minimum timer is not
     * reset; it is set to the largest long, so any real duration compares lower.
     */
    public void reset() {
        runCounter.reset();
        runTime.reset();
        failedCounter.reset();
        maxTime.reset();
        // When initializing, the minimum value is set to Long.MAX_VALUE
        minTime.updateMillis(Long.MAX_VALUE);
        avgTime.reset();
        failedOp.reset();
        maxCostOp.reset();
    }
}
