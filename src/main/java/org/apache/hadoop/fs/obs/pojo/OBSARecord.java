/*
 * Jackson data object that forms one payload for the metrics endpoint: a slot id, a counter, and
 * three lists for metrics records, failed operations and maximum-cost operations. The shutdown
 * hook in OBSAMetricsProvider gets one from MetricsSender.getObsaRecord with counter 0, serializes
 * it with ObjectMapper and posts it.
 */
package org.apache.hadoop.fs.obs.pojo;

import java.util.LinkedList;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are ignored when a payload is read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBSARecord {
    @JsonProperty(value = "slot_id")
    private String slotId;

    @JsonProperty(value = "counter")
    private long counter;

    @JsonProperty(value = "metrics_records")
    private LinkedList<MetricsRecord> metricsRecords;

    @JsonProperty(value = "failed_operations")
    private LinkedList<OBSAMetricRecord> failedOps;

    @JsonProperty(value = "max_cost_operations")
    private LinkedList<OBSAMetricRecord> maxCostOps;

    /**
     * Leaves all three lists null; Jackson fills them from JSON, and other callers must use the
     * setters before adding to any list.
     */
    public OBSARecord() {
    }

    /**
     * Starts with three empty lists, so the getters return lists that can be appended to at once.
     */
    public OBSARecord(String slotId, long counter) {
        this.slotId = slotId;
        this.counter = counter;
        this.metricsRecords = new LinkedList<MetricsRecord>();
        this.failedOps = new LinkedList<OBSAMetricRecord>();
        this.maxCostOps = new LinkedList<OBSAMetricRecord>();
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public LinkedList<MetricsRecord> getMetricsRecords() {
        return metricsRecords;
    }

    /**
     * Stores the given list itself, so later changes made through the caller's reference show up
     * in this record.
     */
    public void setMetricsRecords(LinkedList<MetricsRecord> metricsRecords) {
        this.metricsRecords = metricsRecords;
    }

    public LinkedList<OBSAMetricRecord> getFailedOps() {
        return failedOps;
    }

    public void setFailedOps(LinkedList<OBSAMetricRecord> failedOps) {
        this.failedOps = failedOps;
    }

    public LinkedList<OBSAMetricRecord> getMaxCostOps() {
        return maxCostOps;
    }

    public void setMaxCostOps(LinkedList<OBSAMetricRecord> maxCostOps) {
        this.maxCostOps = maxCostOps;
    }

    @Override
    public String toString() {
        return "OBSARecord{" +
            "slotId='" + slotId + '\'' +
            ", counter=" + counter +
            ", metricsRecords=" + metricsRecords +
            ", failedOps=" + failedOps +
            ", maxCostOps=" + maxCostOps +
            '}';
    }
}
