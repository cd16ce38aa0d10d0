package com.huawei.bigdata.om.extern.monitor.interfaces;

import com.huawei.bigdata.om.controller.api.extern.monitor.model.bar.BarGraph;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.base.GraphBean;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.line.LineGraph;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.pie.PieGraph;

import java.util.List;

/**
 * 用户扩展的接口
 */
public interface IMonitorQueryAdapter {
    /**
     * 历史数据查询
     *
     * @param metricName 指标名称
     * @param duration duration
     * @param graphs List&lt;GraphBean&gt;
     * @return List&lt;GraphBean&gt;
     */
    List<GraphBean> getHistoryMonitorData(String metricName, long[] duration, List<GraphBean> graphs);

    /**
     * 最新数据查询
     *
     * @param hostNamePattern 节点列表
     * @param graphs graphs
     * @param duration duration
     * @return List&lt;GraphBean&gt;
     */
    List<GraphBean> getRealTimeMonitorData(String hostNamePattern, List<GraphBean> graphs, long[] duration);

    /**
     * 获取历史值
     *
     * @param graphBean graphBean
     * @param metricName metricName
     * @param duration duration
     * @return LineGraph
     */
    LineGraph getLineHistoryMonitorData(GraphBean graphBean, String metricName, long[] duration);

    /**
     * 获取当前值
     *
     * @param graphBean graphBean
     * @param metricName metricName
     * @param duration duration
     * @return LineGraph
     */
    LineGraph getLineRealTimeMonitorData(GraphBean graphBean, String metricName, long[] duration);

    /**
     * 扩展获取当前值
     *
     * @param graphBean graphBean
     * @return BarGraph
     */
    BarGraph getBarRealTimeMonitorData(GraphBean graphBean);

    /**
     * 扩展获取当前值
     *
     * @param graphBean graphBean
     * @return PieGraph
     */
    PieGraph getPieRealTimeMonitorData(GraphBean graphBean);

    /**
     * 获取csv格式的内容
     *
     * @param duration duration
     * @param graphBeanList graphBeanList
     * @param csvPath csvPath
     * @return int
     */
    int createCSVFile(long[] duration, List<GraphBean> graphBeanList, String otherNameVar, String xColVar, String yColVal,
                      String xColValName, String csvPath);

    /**
     * 获取csv格式的内容
     *
     * @param lineDate lineDate
     * @param xlabels xlabels
     * @param csvPath csvPath
     * @return int
     */
    int createCSVFile(List<String[]> lineDate, List<String> xlabels, String csvPath);
}
