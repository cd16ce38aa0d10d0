package org.apache.hadoop.fs.obs;

/**
 * Receives one record per file system operation (fs.obs.metrics.consumer).
 */
public interface BasicMetricsConsumer {
    /**
     * @return false when the record is not taken
     */
    boolean putMetrics(MetricRecord metricRecord);

    /**
     * Releases what the consumer holds; no record is passed after it.
     */
    void close();

    /**
     * One operation: its type ("fs", "input", "output"), name, outcome and time in ms.
     */
    class MetricRecord {
        private final String opType;
        private final String opName;
        private final boolean success;
        private final long costTime;

        /**
         * Nested in an interface, so the class is implicitly public and static; its fields are set
         * only here.
         */
        public MetricRecord(String opType, String opName, boolean success, long costTime) {
            this.opType = opType;
            this.opName = opName;
            this.success = success;
            this.costTime = costTime;
        }

        public String getOpType() {
            return opType;
        }

        public String getOpName() {
            return opName;
        }

        public boolean isSuccess() {
            return success;
        }

        public long getCostTime() {
            return costTime;
        }

        @Override
        public String toString() {
            return "MetricRecord{opType=" + opType + ", opName=" + opName + ", success=" + success
                + ", costTime=" + costTime + '}';
        }
    }
}
