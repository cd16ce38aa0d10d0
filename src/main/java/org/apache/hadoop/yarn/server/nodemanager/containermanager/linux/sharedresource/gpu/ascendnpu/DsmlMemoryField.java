/*
 * Names the memory-info structure's Java field for JNA field ordering; the value must match the
 * field name exactly.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

public enum DsmlMemoryField {
    MEMORY_SIZE("memorySize");

    String value;
    DsmlMemoryField(String value) {
        this.value = value;
    }

    String value() {
        return this.value;
    }
}
