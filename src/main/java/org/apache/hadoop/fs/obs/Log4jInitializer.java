package org.apache.hadoop.fs.obs;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;

/**
 * Sends a logger's events to a log collector on this host through a log4j socket appender.
 */
public class Log4jInitializer implements SocketLoggingInitilizer {
    @Override
    public void enableSocketLogging(int port, int reconnectionDelay,
        boolean additivity, String loggerName, String level) {
        SocketAppender appender = new SocketAppender();
        // Always this host; only the port is configurable.
        appender.setRemoteHost("localhost");
        appender.setPort(port);
        appender.setReconnectionDelay(reconnectionDelay);
        // Must follow the setters, because it applies the host, port and delay set above.
        appender.activateOptions();
        Logger logger = Logger.getLogger(loggerName);
        // Level.toLevel falls back to DEBUG for an unknown level name.
        logger.setLevel(Level.toLevel(level));
        logger.setAdditivity(additivity);
        // Each call adds another appender, so calling twice sends every event twice.
        logger.addAppender(appender);
    }
}
