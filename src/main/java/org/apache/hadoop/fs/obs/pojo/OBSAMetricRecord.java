/*
 * Jackson data object for one recorded file-system operation: its name, details, whether it
 * succeeded and its cost time, written under snake_case keys such as op_name and cost_time.
 * OBSARecord carries lists of these for failed and most costly operations.
 */
package org.apache.hadoop.fs.obs.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys in incoming JSON are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBSAMetricRecord {
    @JsonProperty(value = "op_name")
    private String opName;

    @JsonProperty(value = "op_details")
    private String opDetails;

    @JsonProperty(value = "op_success")
    private boolean opSuccess;

    @JsonProperty(value = "cost_time")
    private long costTime;

    /**
     * Jackson uses this no-argument constructor to create instances when reading JSON.
     */
    public OBSAMetricRecord() {
        super();
    }

    public OBSAMetricRecord(String opName, String opDetails, boolean opSuccess, long costTime) {
        this.opName = opName;
        this.opDetails = opDetails;
        this.opSuccess = opSuccess;
        this.costTime = costTime;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDetails() {
        return opDetails;
    }

    public void setOpDetails(String opDetails) {
        this.opDetails = opDetails;
    }

    public boolean isOpSuccess() {
        return opSuccess;
    }

    public void setOpSuccess(boolean opResult) {
        this.opSuccess = opResult;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        return "OBSAMetricRecord{" +
            "opName='" + opName + '\'' +
            ", opSuccess='" + opSuccess + '\'' +
            ", costTime='" + costTime + '\'' +
            ", opDetails='" + opDetails + '\'' +
            '}';
    }
}
