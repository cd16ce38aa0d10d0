package org.apache.hadoop.fs.obs.metrics;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class MetricRegistryInfo {
    protected final String metricsName;
    protected final String metricsDescription;

    public MetricRegistryInfo(String metricsName, String metricsDescription) {
        this.metricsName = metricsName;
        this.metricsDescription = metricsDescription;
    }

    public String getMetricsDescription() {
        return metricsDescription;
    }

    public String getMetricsName() {
        return metricsName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetricRegistryInfo) {
            return hashCode() == obj.hashCode();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both name and description feed the hash, and equals() compares hash codes, so both
        // fields take part in equality.
        return new HashCodeBuilder()
            .append(metricsName)
            .append(metricsDescription)
            .toHashCode();
    }
}
