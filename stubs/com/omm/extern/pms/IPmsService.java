/*
 * Stand-in for the management platform's performance-monitoring (PMS) service interface.
 */
package com.omm.extern.pms;

import java.util.List;

public interface IPmsService {
    /**
     * Samples of the hosts and metrics in [startTime, endTime), keyed per host and metric.
     */
    Result queryHistoryBeanData(int interval, List<String> hostNames, List<String> metricNames,
        long startTime, long endTime);

    /**
     * Metric definitions of one type ("1" dynamic, "2" static, "3" real time) by metric name.
     */
    Result getMetricInfo(String metricType);
}
