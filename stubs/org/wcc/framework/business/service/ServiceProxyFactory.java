/*
 * Stand-in for the management platform's RPC service lookup: services are registered in this JVM
 * by interface and address, and looked up the same way.
 */
package org.wcc.framework.business.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceProxyFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceProxyFactory() {
    }

    private static String key(Class<?> type, String ip, int port) {
        return type.getName() + "@" + ip + ":" + port;
    }

    public static <T> void register(Class<T> type, String ip, int port, T service) {
        SERVICES.put(key(type, ip, port), service);
    }

    /**
     * @return the service registered for the interface and address, else null
     */
    public static <T> T lookup(Class<T> type, String ip, int port, boolean sync) {
        return type.cast(SERVICES.get(key(type, ip, port)));
    }
}
