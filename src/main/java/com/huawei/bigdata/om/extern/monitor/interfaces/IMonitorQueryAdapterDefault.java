package com.huawei.bigdata.om.extern.monitor.interfaces;

import com.huawei.bigdata.om.controller.api.extern.monitor.model.bar.BarGraph;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.base.GraphBean;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.line.LineGraph;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.pie.PieGraph;
import com.huawei.bigdata.om.extern.monitor.bean.MonitorRequestParams;

import java.util.List;

/**
 * 用户扩展的接口
 */
public interface IMonitorQueryAdapterDefault extends IMonitorQueryAdapter {
    /**
     * 历史数据查询
     *
     * @param monitorRequestParams monitorRequestParams
     * @param graphs List&lt;GraphBean&gt;
     * @return List&lt;GraphBean&gt;
     */
    List<GraphBean> getHistoryMonitorData(MonitorRequestParams monitorRequestParams, List<GraphBean> graphs);

    /**
     * 最新数据查询
     *
     * @param metricName 指标名称
     * @param graphs graphs
     * @param duration duration
     * @param hostNamePattern 节点列表
     * @return List&lt;GraphBean&gt;
     */
    List<GraphBean> getRealTimeMonitorData(String metricName, List<GraphBean> graphs, long[] duration, String hostNamePattern);

    /**
     * 获取历史值
     *
     * @param monitorRequestParams monitorRequestParams
     * @param graphBean graphBean
     * @return LineGraph
     */
    LineGraph getLineHistoryMonitorData(MonitorRequestParams monitorRequestParams, GraphBean graphBean);

    /**
     * 获取当前值
     *
     * @param graphBean graphBean
     * @param hostNamePattern hostNamePattern
     * @param duration duration
     * @param metricName metricName
     * @return LineGraph
     */
    LineGraph getLineRealTimeMonitorData(GraphBean graphBean, String hostNamePattern, long[] duration, String metricName);

    /**
     * 扩展获取当前值
     *
     * @param graphBean graphBean
     * @return BarGraph
     */
    BarGraph getBarRealTimeMonitorData(GraphBean graphBean, String hostNamePattern);

    /**
     * 扩展获取当前值
     *
     * @param graphBean graphBean
     * @return PieGraph
     */
    PieGraph getPieRealTimeMonitorData(GraphBean graphBean, String hostNamePattern);

    /**
     * 获取csv格式的内容
     *
     * @param monitorRequestParams monitorRequestParams
     * @param graphBeanList graphBeanList
     * @param csvPath csvPath
     * @return int
     */
    int createCSVFile(MonitorRequestParams monitorRequestParams, List<GraphBean> graphBeanList, String csvPath);

    /**
     * 获取csv格式的内容
     *
     * @param lineDate lineDate
     * @param xlabels xlabels
     * @param yAxisFilePrefix yAxisFilePrefix
     * @param csvPath csvPath
     * @return int
     */
    int createCSVFile(List<String[]> lineDate, List<String> xlabels, String yAxisFilePrefix, String csvPath);
}
