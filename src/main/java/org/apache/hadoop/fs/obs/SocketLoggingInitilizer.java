/*
 * Contract for classes that attach socket-based remote logging to a named logger.
 */
package org.apache.hadoop.fs.obs;

public interface SocketLoggingInitilizer {
    void enableSocketLogging(int port, int reconnectionDelay,
        boolean additivity, String loggerName, String level);
}
