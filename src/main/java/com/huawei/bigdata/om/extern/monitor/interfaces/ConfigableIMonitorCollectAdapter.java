/*
 * Abstract base that keeps configuration in a concurrent string map. setConfigurations copies
 * property entries in, updateConfig sets one key, and getConfigKVs returns the live map itself.
 */
package com.huawei.bigdata.om.extern.monitor.interfaces;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带参数配置的监控
 */
public abstract class ConfigableIMonitorCollectAdapter implements IMonitorCollectNeedConfigurationsAdapter {

    public static final String CONTROLLER_BUSSINESS_IP = "CONTROLLER_BUSSINESS_IP";

    protected Map<String, String> configKVs = new ConcurrentHashMap<>();

    @Override
    public void setConfigurations(Properties properties) {
        // Entries are merged, not replaced, so keys absent from the new properties keep their old
        // values. Each key and value is cast to String.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String value = (String) entry.getValue();
            String key = (String) entry.getKey();
            configKVs.put(key, value);
        }
    }

    public void updateConfig(String key, String value) {
        configKVs.put(key, value);
    }

    public Map<String, String> getConfigKVs() {
        return configKVs;
    }
}
