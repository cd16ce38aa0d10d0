/*
 * Extends the default client factory only to run a one-time static initializer. It reads
 * remote-logger settings from JVM system properties, picks an initializer class by the SLF4J
 * backend in use, loads it through this class's own loader and enables socket logging.
 */
package org.apache.hadoop.fs.obs;

import java.util.Optional;

import org.slf4j.LoggerFactory;

public class StaticLog4jConfiguredOBSClientFactory
    extends DefaultOBSClientFactory {

    // Init done first, to be loaded by same classloader as factory implement
    static {
        int port = Integer.getInteger("obs.remotelogger.port", 15469);

        int connectionDelay = Integer.getInteger("obs.remotelogger.reconnectionDelay", 10000);

        // Boolean.getBoolean is true only when the property is set to "true" ignoring case, so
        // additivity defaults to false.
        boolean additivity = Boolean.getBoolean("obs.remotelogger.logger.additivity");

        String loggerName = Optional.ofNullable(System.getProperty("obs.remotelogger.logger.name")).orElse(
            "com.obs.log.AccessLogger");

        String level = Optional.ofNullable(System.getProperty("obs.remotelogger.logger.level")).orElse("INFO");

        String logFactoryImplClass = LoggerFactory.getILoggerFactory().getClass().getName();

        String initializeClazz;

        // The Log4j 2 SLF4J binding gets Log4j2Initializer; any other backend falls back to
        // Log4jInitializer.
        if ("org.apache.logging.slf4j.Log4jLoggerFactory".equals(logFactoryImplClass)) {
            initializeClazz = "org.apache.hadoop.fs.obs.Log4j2Initializer";
        } else {
            initializeClazz = "org.apache.hadoop.fs.obs.Log4jInitializer";
        }

        try {
            Class<?> clazz = StaticLog4jConfiguredOBSClientFactory.class.getClassLoader().loadClass(initializeClazz);
            SocketLoggingInitilizer initializer = (SocketLoggingInitilizer) clazz.newInstance();
            initializer.enableSocketLogging(port, connectionDelay, additivity, loggerName, level);
        } catch (Throwable e) {
            LoggerFactory.getLogger(StaticLog4jConfiguredOBSClientFactory.class)
                .warn("Failed to initilize socket log4j for OBS.", e);
        }
    }
}
