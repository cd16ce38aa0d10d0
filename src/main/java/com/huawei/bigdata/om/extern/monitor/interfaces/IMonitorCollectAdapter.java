package com.huawei.bigdata.om.extern.monitor.interfaces;

import com.huawei.bigdata.om.controller.api.extern.monitor.model.PMData;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控数据收集
 */
public interface IMonitorCollectAdapter {
    /**
     * 收集一系列接口
     *
     * @param monitorNames 监控数据名称列表，数据名称应当经过变量名标准化
     * @return 对应的监控结果信息，结构为监控名称和监控数据的对应关系
     */
    ArrayList<PMData> collectMonitorDatas(List<String> monitorNames);
}
