/*
 * Stand-in for the management platform's PMS metric definition: the collection period.
 */
package com.omm.extern.pms;

public class MetricVsnInfoBean {
    private final int period;

    /**
     * @param period collection period in seconds
     */
    public MetricVsnInfoBean(int period) {
        this.period = period;
    }

    public int getPeriod() {
        return period;
    }
}
