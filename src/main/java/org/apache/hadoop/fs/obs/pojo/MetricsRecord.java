/*
 * Holds one operation's totals for an interval as JSON, written with the keys name, count,
 * failed_count, time, max_time, min_time and avg_time; unknown keys are skipped when reading. The
 * Builder writes straight into one instance and build hands out that same instance, so setters
 * called after build still change the returned record.
 */
package org.apache.hadoop.fs.obs.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Totals of one operation over a report interval.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricsRecord {
    @JsonProperty(value = "name")
    private String name;

    @JsonProperty(value = "count")
    private long count;

    @JsonProperty(value = "failed_count")
    private long failedCount;

    @JsonProperty(value = "time")
    private long time;

    @JsonProperty(value = "max_time")
    private long maxTime;

    /**
     * Stays 0 unless set, since a long field defaults to zero.
     */
    @JsonProperty(value = "min_time")
    private long minTime;

    @JsonProperty(value = "avg_time")
    private long avgTime;

    /**
     * Jackson creates instances through this no-argument constructor before it fills the annotated
     * fields.
     */
    public MetricsRecord() {
        super();
    }

    /**
     * Builds a record field by field.
     */
    public static class Builder {
        private final MetricsRecord record = new MetricsRecord();

        public Builder name(String name) {
            record.name = name;
            return this;
        }

        public Builder count(long count) {
            record.count = count;
            return this;
        }

        public Builder failedCount(long failedCount) {
            record.failedCount = failedCount;
            return this;
        }

        public Builder time(long time) {
            record.time = time;
            return this;
        }

        public Builder maxTime(long maxTime) {
            record.maxTime = maxTime;
            return this;
        }

        public Builder minTime(long minTime) {
            record.minTime = minTime;
            return this;
        }

        public Builder avgTime(long avgTime) {
            record.avgTime = avgTime;
            return this;
        }

        /**
         * getCount and getTime read back the values set so far, so a caller can derive other
         * values before build, for example avgTime 25 from time 100 over count 4.
         */
        public long getCount() {
            return record.count;
        }

        public long getTime() {
            return record.time;
        }

        public MetricsRecord build() {
            return record;
        }
    }
}
