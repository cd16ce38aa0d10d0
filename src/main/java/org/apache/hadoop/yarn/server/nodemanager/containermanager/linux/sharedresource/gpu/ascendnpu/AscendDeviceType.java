/*
 * Numeric device-type codes for the native utilization-rate query; value() returns the code, so
 * MEMORY gives 1.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

/** Types of AI devices.
 */
public enum AscendDeviceType {
    MEMORY(1),
    AI_CORE(2),
    AI_CPU(3),
    CONTROL_CPU(4),
    MEMORY_BDANDWIDTH(5);

    int value;

    AscendDeviceType(int value) {
        this.value = value;
    }
    int value() {
        return this.value;
    }
}
