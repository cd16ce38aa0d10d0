/*
 * JNA mirror of the native memory-info structure, holding one int size; the ByReference subclass
 * lets a native call fill it through a pointer.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

import com.sun.jna.Structure;

import java.util.List;

/** Memory info struct such as:  memory size
 */
public class AscendMemoryInfo extends Structure {
    public int memorySize; // memory size

    public static class ByReference extends AscendMemoryInfo implements Structure.ByReference { }

    /**
     * The field order comes from DsmlField, so JNA lays out the structure from those names.
     */
    protected List<String> getFieldOrder() {
        return DsmlField.getMemoryField();
    }

    @Override
    public String toString() {
        return "MemoryInfo {" +
                "memory size=" + memorySize +
                '}';
    }
}
