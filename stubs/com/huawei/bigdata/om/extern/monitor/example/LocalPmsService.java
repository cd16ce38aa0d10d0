/*
 * Stand-in for the management platform's PMS service: keeps the samples and metric definitions it
 * is given in memory and answers history queries from them, counting the queries.
 */
package com.huawei.bigdata.om.extern.monitor.example;

import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;
import com.omm.extern.pms.MetricVsnInfoBean;
import com.omm.extern.pms.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalPmsService implements IPmsService {
    private final List<BaseMetricInfoBean> samples = new ArrayList<>();
    private final Map<String, Map<String, MetricVsnInfoBean>> metricsByType = new HashMap<>();
    private final AtomicInteger historyQueries = new AtomicInteger();

    /**
     * @param type "1" dynamic, "2" static, "3" real time
     */
    public synchronized void addMetric(String metric, String type, int periodSeconds) {
        metricsByType.computeIfAbsent(type, t -> new HashMap<>()).put(metric, new MetricVsnInfoBean(periodSeconds));
    }

    public synchronized void addSample(String host, String metric, long time, String value) {
        samples.add(new BaseMetricInfoBean(host, metric, time, value));
    }

    public int getHistoryQueries() {
        return historyQueries.get();
    }

    public static String key(String host, String metric) {
        return host + ":" + metric;
    }

    @Override
    public synchronized Result queryHistoryBeanData(int interval, List<String> hostNames, List<String> metricNames,
        long startTime, long endTime) {
        historyQueries.incrementAndGet();
        Set<String> hosts = new HashSet<>(hostNames);
        Set<String> metrics = new HashSet<>(metricNames);
        Map<String, List<BaseMetricInfoBean>> answer = new HashMap<>();
        for (BaseMetricInfoBean sample : samples) {
            if (hosts.contains(sample.getHostName()) && metrics.contains(sample.getMetricName())
                && sample.getTime() >= startTime && sample.getTime() < endTime) {
                answer.computeIfAbsent(key(sample.getHostName(), sample.getMetricName()), k -> new ArrayList<>())
                    .add(sample);
            }
        }
        return new Result(0, answer);
    }

    @Override
    public synchronized Result getMetricInfo(String metricType) {
        return new Result(0, new HashMap<>(metricsByType.getOrDefault(metricType, new HashMap<>())));
    }
}
