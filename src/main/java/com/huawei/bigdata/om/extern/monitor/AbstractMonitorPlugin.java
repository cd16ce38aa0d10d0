/*
 * Fetches monitor history and the collection period of each metric from a PMS service, which is
 * found through the monitor_ip and monitor_port properties. The service proxy and the metric table
 * are each created lazily, once per class, and all instances share them. A time-sliced query reads
 * the period of the first metric and sizes its slices so that each returns about 3000 points. It
 * then queries each slice through queryHistoryBeanData with that period and merges the per-slice
 * maps by key. Failures along the way are logged and end in null or -1 rather than an exception.
 */
package com.huawei.bigdata.om.extern.monitor;

import com.huawei.bigdata.om.common.utils.ValidateUtil;
import com.huawei.bigdata.om.extern.monitor.interfaces.IMonitorQueryImpl;
import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;
import com.omm.extern.pms.MetricVsnInfoBean;
import com.omm.extern.pms.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wcc.framework.AppProperties;
import org.wcc.framework.business.service.ServiceProxyFactory;

/**
 * Abstract, so a subclass must supply the rest of the interface; every subclass shares the static
 * service proxy and metric table below.
 */
public abstract class AbstractMonitorPlugin implements IMonitorQueryImpl {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractMonitorPlugin.class);

    /**
     * Error code a PMS Result must carry before its payload is used.
     */
    private static final int RES_CODE_SUCCESS = 0;

    private static final String STR_MON_IP = "monitor_ip";

    private static final String STR_MON_PORT = "monitor_port";

    /**
     * Returned by getIntervalByMetric when no period is known; callers compare against it.
     */
    private static final int INVALID_INTERVAL = -1;

    /**
     * Returned by getQueryTimeSlice for invalid input.
     */
    private static final int INVALID_SLICE_TIME = -1;

    private static final String METRICTYPE_REALTIME = "3";

    private static final String METRICTYPE_STATIC = "2";

    private static final String METRICTYPE_DYNAMIC = "1";

    private static final int SECOND_TO_MS = 1000;

    /**
     * Target number of data points per PMS query; at or below it the whole range goes in one
     * query.
     */
    private static final int QUERYTIME_EACHTIME = 3000;

    /**
     * Shared by all instances and set by the first successful lookup.
     */
    private static IPmsService pmsService = null;

    /**
     * Maps a metric name to its version info, including the collection period; it is built once
     * from PMS and never refreshed afterwards.
     */
    private static volatile Map<String, MetricVsnInfoBean> metricMap = null;
    
    private IPmsService getPmsService() {
        // Fast path without locking once the proxy exists.
        if (pmsService != null) {
            return pmsService;
        }
        // Double-checked so that concurrent first callers do one lookup; a failed lookup leaves
        // the field null, so the next call tries again.
        synchronized (AbstractMonitorPlugin.class) {
            if (pmsService == null) {
                initialPmsService();
            }
        }
        return pmsService;
    }
    
    private void initialPmsService() {
        pmsService = ServiceProxyFactory.lookup(IPmsService.class, AppProperties.get(STR_MON_IP),
            AppProperties.getAsInt(STR_MON_PORT), true);
        if (null == pmsService) {
            LOG.error("No real time data can be getted, for initialing PMS Service failure.");
        }
    }
    
    /**
     * Get metric collect time.
     * 
     * @param metric
     *            metric
     * @return interval
     */
    @Override
    public int getIntervalByMetric(String metric) {
        // Null when PMS could not be reached; the next call retries the load.
        Map<String, MetricVsnInfoBean> metricInfoMap = getMetricInfo();
        if (null == metricInfoMap) {
            LOG.error("Get metric collect time fail for null == metricMap");
            return INVALID_INTERVAL;
        }

        MetricVsnInfoBean metricInfoBean = metricInfoMap.get(metric);
        if (null == metricInfoBean) {
            LOG.error("Get metric collect time fail for null == metricInfoBean,metric={}", metric);
            return INVALID_INTERVAL;
        }
        // The period is in seconds, since getQueryTimeSlice multiplies it by 1000.
        return metricInfoBean.getPeriod();
    }
    
    /**
     * Query history data split into time slices and merge the results.
     * 
     * @param hostNames
     * @param metricList
     * @param startTime
     * @param endTime
     * @return
     */
    @Override
    public Map<String, List<BaseMetricInfoBean>> queryHistoryBeanDataByTimeSlice(List<String> hostNames, List<String> metricList, long startTime, long endTime) {
        if (ValidateUtil.isNull(hostNames, metricList)) {
            LOG.error("Query history beanData by timeSlice failed for parameters are null.");
            return null;
        }
        // 以列表中第一个指标为参考判断查询时间粒度，应与主机实时周期数据周期保持一致
        int period = this.getIntervalByMetric(metricList.get(0));
        if (INVALID_INTERVAL == period) {
            LOG.error("Query metric priod fail for INVALID_INTERVAL == period");
            return null;
        }
        long queryTimeSlice =
            getQueryTimeSlice(startTime, endTime, period, hostNames.size(), metricList.size());
        // 获取不到有效的步长
        if (INVALID_SLICE_TIME == queryTimeSlice) {
            LOG.error("Query history data parameter error.");
            return null;
        }

        List<Map<String, List<BaseMetricInfoBean>>> resultList =
            new ArrayList<Map<String, List<BaseMetricInfoBean>>>();
        long tmpStartTime = startTime;
        long tmpEndTime = 0;
        // Slices step forward from startTime and the last one is clamped to endTime. When
        // startTime equals endTime the loop never runs and an empty map is returned. A 3,600,000
        // ms range with a 450,000 ms slice makes eight calls.
        while (tmpStartTime < endTime) {
            tmpEndTime = tmpStartTime + queryTimeSlice;
            if (tmpEndTime > endTime) {
                tmpEndTime = endTime;
            }
            Map<String, List<BaseMetricInfoBean>> monitorData =
                this.queryHistoryBeanData(period, hostNames, metricList, tmpStartTime, tmpEndTime);
            // An empty or failed slice is skipped, so the merged result can have gaps where a
            // slice failed.
            if (null != monitorData && !monitorData.isEmpty()) {
                resultList.add(monitorData);
            } else {
                LOG.warn(
                    "queryHistoryBeanData return null,The param is metricList={}, hostNames={}, tmpStartTime={}, tmpEndTime={}.",
                    metricList, hostNames, tmpStartTime, tmpEndTime);
            }
            tmpStartTime += queryTimeSlice;
        }
        return mergeMonitorHistoryDataList(resultList);
    }
    
    /**
     * 查历史数据。
     * 
     * @param startTime
     * @param endTime
     * @param hostNames
     * @param metricList
     *            指标列表
     * @return
     */
    @Override
    public Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(List<String> hostNames, List<String> metricList, long startTime, long endTime) {
        // 以列表中第一个指标为参考判断查询时间粒度，应与主机实时周期数据周期保持一致
        int period = getIntervalByMetric(metricList.get(0));
        if (INVALID_INTERVAL == period) {
            LOG.error("Query metric priod fail for INVALID_INTERVAL == period");
            return null;
        }
        return queryHistoryBeanData(period, hostNames, metricList, startTime, endTime);
    }

    /**
     * 查历史数据。
     * 
     * @param startTime
     * @param endTime
     * @param hostNames
     * @param metricList
     *            指标列表
     * @param interval
     *            查询步长
     * @return
     */
    @Override
    public Map<String, List<BaseMetricInfoBean>> queryHistoryBeanData(int interval,
        List<String> hostNames, List<String> metricList, long startTime, long endTime) {
        if (ValidateUtil.isNull(metricList, startTime, endTime)) {
            LOG.error(
                "queryPmsHistoryData fail for null == parameters.metricList={},startTime={},endTime={}",
                metricList, startTime, endTime);
            return null;
        }

        Result result = null;
        try {
            LOG.debug("queryHistoryBeanData parameters is metricList={},startTime={},endTime={}",
                metricList, startTime, endTime);
            // If getPmsService returns null this call throws, and the catch below turns that into
            // a null result.
            result =
                getPmsService().queryHistoryBeanData(interval, hostNames, metricList, startTime,
                    endTime);
        } catch (Exception e) {
            LOG.error("Query monitor data from PMS fail : ", e);
            return null;
        }

        if (result == null) {
            LOG.error("Query monitor data from PMS fail for result == null");
            return null;
        }
        if (RES_CODE_SUCCESS != result.getErrorCode()) {
            LOG.error("Query host's realTime data from PMS fail, result's ReturnCode is "
                + result.getErrorCode());
            return null;
        }
        // The payload is cast unchecked to a map from name to bean list. Its keys become the merge
        // keys in mergeMonitorHistoryDataList.
        return (Map<String, List<BaseMetricInfoBean>>) result.getObject();
    }
    
    private Map<String, MetricVsnInfoBean> getMetricInfo() {
        if (metricMap != null) {
            return metricMap;
        }
        // Same double-checked pattern as getPmsService; if PMS is unreachable the map stays null
        // and the next caller retries.
        synchronized (AbstractMonitorPlugin.class) {
            if (metricMap == null) {
                initMetricInfo();
            }
        }
        return metricMap;
    }
    
    private void initMetricInfo() {
        IPmsService service = getPmsService();
        if (service == null) {
            return;
        }

        // The map is filled first and published last, so an unsynchronised reader in
        // getMetricInfo sees it either whole or not at all. A type answered without payload adds
        // nothing.
        Map<String, MetricVsnInfoBean> map = new HashMap<String, MetricVsnInfoBean>();
        // 动态数据
        Result result = service.getMetricInfo(METRICTYPE_DYNAMIC);
        if (null != result && null != result.getObject()) {
            map.putAll((Map<String, MetricVsnInfoBean>) (result.getObject()));
        }

        // 静态数据
        result = service.getMetricInfo(METRICTYPE_STATIC);
        if (null != result && null != result.getObject()) {
            map.putAll((Map<String, MetricVsnInfoBean>) (result.getObject()));
        }

        // 实时数据
        result = service.getMetricInfo(METRICTYPE_REALTIME);
        if (null != result && null != result.getObject()) {
            map.putAll((Map<String, MetricVsnInfoBean>) (result.getObject()));
        }
        metricMap = map;
    }


    /**
     * Query metric data time slice.
     * 
     * @param startTime
     *            Start time.
     * @param endTime
     *            End time.
     * @param period
     *            Metric period in seconds.
     * @param nodeNum
     *            Host numbers.
     * @param metricNum
     *            Metric numbers.
     * 
     * @return Determine the length of time, unit is ms.
     */
    private long getQueryTimeSlice(long startTime, long endTime, int period, int nodeNum,
        int metricNum) {

        // Starts invalid and is returned unchanged by each guard below.
        long queryTimeSlice = INVALID_SLICE_TIME;

        if (endTime < startTime) {
            LOG.error("Query startTime is larger than endTime error.");
            return queryTimeSlice;
        }

        if (0 == period) {
            LOG.error("Query period is equal 0 error.");
            return queryTimeSlice;
        }

        if (0 == nodeNum) {
            LOG.error("Query nodes number is equal 0 error.");
            return queryTimeSlice;
        }

        if (0 == metricNum) {
            LOG.error("Query metrics number is equal 0 error.");
            return queryTimeSlice;
        }

        long areaTime = endTime - startTime;

        // Estimated points per ms: series count divided by the period in ms. For example, 20
        // hosts, 20 metrics and a 60 s period give 400 / 60,000; over one hour (3,600,000 ms) that
        // is 24,000 points.
        double dataNumbersByPeriod = ((double) nodeNum * metricNum) / (period * SECOND_TO_MS);

        int totalMetricNumber = (int) (areaTime * dataNumbersByPeriod);

        if (totalMetricNumber <= QUERYTIME_EACHTIME) {
            // Small enough for one query, so the whole range is one slice. A zero range returns 0,
            // and the caller's loop then runs no times.
            return areaTime;
        }

        // The slice is scaled so each query returns about 3000 points. For the example, 3,600,000
        // * 3000 / 24,000 = 450,000 ms, so eight slices of 7.5 minutes. It is at least one period,
        // as a shorter slice holds no more than one point per series.
        queryTimeSlice = areaTime * QUERYTIME_EACHTIME / totalMetricNumber;
        return Math.max(queryTimeSlice, (long) period * SECOND_TO_MS);
    }

    /**
     * Merger historyData.
     * 
     * @param resultList
     * @return
     */
    private Map<String, List<BaseMetricInfoBean>> mergeMonitorHistoryDataList(
        List<Map<String, List<BaseMetricInfoBean>>> resultList) {
        Map<String, List<BaseMetricInfoBean>> monitorData =
            new HashMap<String, List<BaseMetricInfoBean>>();

        // Returns an empty map, not null, when no slice produced data.
        if (resultList.isEmpty()) {
            LOG.warn("Paramater is null.");
            return monitorData;
        }
        for (Map<String, List<BaseMetricInfoBean>> history : resultList) {
            if (null == history || history.isEmpty()) {
                LOG.warn("Map<String, List<BaseMetricInfoBean>> history is empty");
                continue;
            }
            Iterator<Entry<String, List<BaseMetricInfoBean>>> iterator =
                history.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, List<BaseMetricInfoBean>> hisDataMap = iterator.next();
                // Lists for the same key are joined in slice order. The first slice's list object
                // goes into the result and later lists are appended to it, so that list from the
                // PMS payload is modified.
                List<BaseMetricInfoBean> list = monitorData.get(hisDataMap.getKey());
                if (null != list) {
                    list.addAll(hisDataMap.getValue());
                } else {
                    monitorData.put(hisDataMap.getKey(), hisDataMap.getValue());
                }
            }
        }
        return monitorData;
    }

}
