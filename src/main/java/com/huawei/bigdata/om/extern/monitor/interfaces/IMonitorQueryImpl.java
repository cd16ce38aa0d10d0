/*
 * Contract for a metric store that maps a metric to its collection interval and lists host names.
 * It also returns keyed lists of metric beans for a start-to-end time range.
 */
package com.huawei.bigdata.om.extern.monitor.interfaces;

import com.omm.extern.pms.BaseMetricInfoBean;

import java.util.List;
import java.util.Map;

public interface IMonitorQueryImpl {
    /**
     * 提供指标与采集间隔的关联关系
     *
     * @param metricName 指标名称
     * @return 采集间隔
     */
    int getIntervalByMetric(String metricName);

    Map<String, List<BaseMetricInfoBean>> queryHistoryBeanDataByTimeSlice(List<String>hostNames,List<String> metricNames, long startTime, long endTime);


    Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(List<String> hostNames, List<String> metricNames, long startTime, long endTime);


    /**
     * Overload taking an explicit interval, such as one returned by getIntervalByMetric.
     */
    Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(int interval, List<String> hostNames, List<String> metricNames, long startTime, long endTime);

    List<String> getHostNames();

    /**
     * Selects hosts by a name pattern instead of an explicit host list.
     */
    Map<String, List<BaseMetricInfoBean>> queryHistoryDataByFuzzyHostName(String hostNamePattern, List<String> metricNames, long startTime,
                                                                          long endTime);
}
