/*
 * Fetches two monitor components by bean name through ContextUtils and casts each to the interface
 * its callers expect; a bean of another type makes the cast throw ClassCastException.
 */
package com.huawei.bigdata.om.extern.monitor;

import com.huawei.bigdata.om.extern.monitor.interfaces.IMonitorQueryAdapter;
import com.huawei.bigdata.om.extern.monitor.interfaces.IMonitorQueryImpl;

/**
 * 获得系统实例接口.
 */
public class MonitorBeanFactory {

    /**
     * 获得默认的monitor插件实例.
     * @return IMonitorQueryAdapter
     */
    public static IMonitorQueryAdapter getDefaultMonitorPlugin() {
        return (IMonitorQueryAdapter) ContextUtils.getBean("defaultMonitorPlugin");
    }
    
    /**
     * 获得Monitor服务的兼容处理器.
     * @return IMonitorQueryImpl
     */
    public static IMonitorQueryImpl getMointorService() {
        return (IMonitorQueryImpl) ContextUtils.getBean("monitorService");
    }
}
