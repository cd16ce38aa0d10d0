package com.huawei.hadoop.plugins;

import org.apache.hadoop.util.ServicePlugin;

/**
 * Base class for service plugin
 */
public abstract class AbstractServicePlugin implements ServicePlugin {
    /**
     * Get service class corresponding to this plugin
     *
     * @return service class
     */
    public abstract Class getServiceClass();
}
