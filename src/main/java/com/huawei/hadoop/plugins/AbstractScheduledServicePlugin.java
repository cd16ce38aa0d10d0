package com.huawei.hadoop.plugins;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of scheduled plugins
 */
public abstract class AbstractScheduledServicePlugin extends AbstractServicePlugin {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractScheduledServicePlugin.class);

    /**
     * Thread pool
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Get initial delay before first work in milliseconds
     *
     * @return milliseconds of initial delay
     */
    public abstract long getInitialDelayMs();

    /**
     * Get interval in milliseconds between two work
     *
     * @return milliseconds of interval between two work
     */
    public abstract long getIntervalMs();

    /**
     * Do work
     *
     * @throws Exception if the work fails
     */
    public abstract void work() throws Exception;

    @Override
    public void start(Object service) {
        // Calling start twice schedules work only once; the executor is created lazily and reused
        // until stop.
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // Fixed delay means the next run starts the interval after the previous one ends, so a
            // slow work call never overlaps itself.
            scheduledExecutorService.scheduleWithFixedDelay(new ScheduledProcessor(this),
                    getInitialDelayMs(), getIntervalMs(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        if (scheduledExecutorService != null) {
            // shutdownNow interrupts a running work call; clearing the field lets a later start
            // schedule again.
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }

    /**
     * Private processor class
     */
    private class ScheduledProcessor implements Runnable {
        /**
         * logic
         */
        private AbstractScheduledServicePlugin plugin;

        ScheduledProcessor(AbstractScheduledServicePlugin servicePlugin) {
            plugin = servicePlugin;
        }

        @Override
        public void run() {
            try {
                LOG.info("Start work of " + plugin);
                // Exceptions are caught here because one that escaped would cancel all later runs
                // of the scheduled task.
                work();
            } catch (Exception e) {
                LOG.error("Error in work of " + plugin + " : ", e);
            }
        }
    }
}
