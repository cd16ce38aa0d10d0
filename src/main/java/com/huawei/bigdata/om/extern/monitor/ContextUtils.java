package com.huawei.bigdata.om.extern.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Beans of the monitoring plug-ins by name; the management platform registers them.
 */
public class ContextUtils {
    /**
     * ConcurrentHashMap, so beans can be registered and looked up from several threads without a
     * lock.
     */
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    /**
     * Registers a bean under a name, replacing an earlier one.
     *
     * @param name bean name, e.g. monitorService
     * @param bean the bean
     */
    public static void registerBean(String name, Object bean) {
        // ConcurrentHashMap rejects a null name or bean with a NullPointerException.
        BEANS.put(name, bean);
    }

    /**
     * The bean registered under the name.
     *
     * @param name bean name
     * @return the bean, or null
     */
    public static Object getBean(String name) {
        // An unknown name gives null; a null name throws NullPointerException.
        return BEANS.get(name);
    }
}
