/*
 * Holds a metric registry's name and description as an immutable value whose equality and hash
 * both depend on the two fields together.
 */
package org.apache.hadoop.fs.obs.metrics;

import java.util.Objects;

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
            MetricRegistryInfo other = (MetricRegistryInfo) obj;
            // Objects.equals treats two nulls as equal, so instances with null fields still
            // compare equal; instanceof also lets subclass instances match.
            return Objects.equals(metricsName, other.metricsName)
                && Objects.equals(metricsDescription, other.metricsDescription);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both name and description feed the hash, as both take part in equals().
        return new HashCodeBuilder()
            .append(metricsName)
            .append(metricsDescription)
            .toHashCode();
    }
}
