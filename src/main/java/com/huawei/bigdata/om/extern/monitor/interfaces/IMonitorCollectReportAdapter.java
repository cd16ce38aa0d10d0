package com.huawei.bigdata.om.extern.monitor.interfaces;

import com.huawei.bigdata.om.extern.monitor.bean.CollectContext;
import com.huawei.bigdata.om.extern.monitor.bean.MonitorCollectRequest;
import com.huawei.bigdata.om.extern.monitor.table.DataTable;

/**
 * 组件扩展的报告和输出
 * 采集的入口
 */
public interface IMonitorCollectReportAdapter {
    /**
     * 收集一系列接口
     *
     * @param reportName 匹配monitorNames
     * @param context    配置
     * @return 对应的监控结果信息，结构为监控名称和监控数据的对应关系
     */
    DataTable collect(String reportName, CollectContext context);

    /**
     * 收集一系列接口
     *
     * @param request 匹配monitorNames
     * @return 对应的监控结果信息，结构为监控名称和监控数据的对应关系
     */
    DataTable collect(MonitorCollectRequest request);
}
