/*
 * Scheduling edit policy that does nothing: init only logs, editSchedule is empty, and the monitor
 * is told to call it once an hour, so enabling it adds a policy without changing any scheduling.
 */
package org.apache.hadoop.yarn.server.resourcemanager.monitor.superior;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.apache.hadoop.yarn.server.resourcemanager.monitor.SchedulingEditPolicy;
import org.apache.hadoop.yarn.server.resourcemanager.scheduler.ResourceScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 空占位的monitor策略实现类
 * */
public class EmptySchedulingEditPolicy4Superior implements SchedulingEditPolicy{
    private static final Logger LOG =
            LoggerFactory.getLogger(EmptySchedulingEditPolicy4Superior.class);

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour between editSchedule calls.
     */
    private static final long MONITORING_INTERVAL_MS = 60 * 60 * 1000;

    public EmptySchedulingEditPolicy4Superior() {
    }

    @Override
    public void init(Configuration config, RMContext context,
                     ResourceScheduler scheduler) {
        LOG.info("Superior monitor policy : EmptySchedulingEditPolicy4Superior is init");
    }

    //do nothing
    @Override
    public void editSchedule() {
    }

    @Override
    public long getMonitoringInterval() {
        return MONITORING_INTERVAL_MS;
    }

    @Override
    public String getPolicyName() {
        // Uses the runtime class, so a subclass reports its own simple name and not this one.
        return this.getClass().getSimpleName();
    }
}
