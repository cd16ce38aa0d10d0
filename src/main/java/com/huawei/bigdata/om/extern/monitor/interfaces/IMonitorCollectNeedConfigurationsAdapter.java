/*
 * Adds a step to the collect adapter contract that hands configuration properties to the
 * implementation.
 */
package com.huawei.bigdata.om.extern.monitor.interfaces;

import java.util.Properties;

public interface IMonitorCollectNeedConfigurationsAdapter extends IMonitorCollectAdapter {

    /**
     * 设置配置参数，由子类实现的监控查询通过这个接口获取配置
     *
     * @param configurations 参数列表，key为参数的名字，value为参数的值
     */
    void setConfigurations(Properties configurations);
}
