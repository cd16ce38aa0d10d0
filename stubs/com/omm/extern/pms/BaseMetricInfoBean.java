/*
 * Stand-in for the management platform's PMS sample bean: one sample of a metric on a host.
 */
package com.omm.extern.pms;

public class BaseMetricInfoBean {
    private final String hostName;
    private final String metricName;
    private final long time;
    private final String value;

    public BaseMetricInfoBean(String hostName, String metricName, long time, String value) {
        this.hostName = hostName;
        this.metricName = metricName;
        this.time = time;
        this.value = value;
    }

    public String getHostName() {
        return hostName;
    }

    public String getMetricName() {
        return metricName;
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }
}
