/*
 * Creates each named metric on its first request and returns the same instance on later requests.
 * Counters, timers and recorders share one map, which the instance lock guards.
 */
package org.apache.hadoop.fs.obs.metrics;

import com.huawei.mrs.common.Counter;
import com.huawei.mrs.common.Recorder;
import com.huawei.mrs.common.Timer;

import java.util.HashMap;
import java.util.Map;

/**
 * The counters, timers and recorders of one metric group, one instance per name.
 */
public class MetricRegistry {
    private final MetricRegistryInfo info;
    private final Map<String, Object> metrics = new HashMap<>();

    public MetricRegistry(MetricRegistryInfo info) {
        this.info = info;
    }

    public synchronized Counter counter(String name) {
        // Asking for a name that already holds another kind of metric throws ClassCastException,
        // because all kinds share one map.
        return (Counter) metrics.computeIfAbsent(name, n -> new Counter());
    }

    public synchronized Timer timer(String name) {
        return (Timer) metrics.computeIfAbsent(name, n -> new Timer());
    }

    public synchronized Recorder recorder(String name) {
        return (Recorder) metrics.computeIfAbsent(name, n -> new Recorder<>());
    }
}
