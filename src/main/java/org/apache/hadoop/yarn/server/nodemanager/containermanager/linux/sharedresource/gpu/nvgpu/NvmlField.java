/*
 * Builds, once, the JNA field-order lists for the NVML structures from the value strings of
 * NvmlPciField, NvmlProcessField and NvmlMemoryField, each in enum declaration order. The nested
 * holder class creates the single instance the first time a getter runs, relying on JVM class
 * initialization for lazy one-time construction. Each getter returns the same list instance every
 * time, and the matching Structure subclass uses it in getFieldOrder to lay out native memory.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

import java.util.ArrayList;
import java.util.List;

class NvmlField {
  private List<String> pciFields;
  private List<String> processFields;
  private List<String> memoryFields;

  private NvmlField() {
    // Enum declaration order becomes native field order, so reordering constants changes which
    // bytes each Java field reads.
    pciFields = new ArrayList<>(NvmlPciField.values().length);
    for (NvmlPciField field : NvmlPciField.values()) {
      pciFields.add(field.value());
    }

    processFields = new ArrayList<>(NvmlProcessField.values().length);
    for (NvmlProcessField field : NvmlProcessField.values()) {
      processFields.add(field.value());
    }

    memoryFields = new ArrayList<>(NvmlMemoryField.values().length);
    for (NvmlMemoryField field : NvmlMemoryField.values()) {
      memoryFields.add(field.value());
    }
  }

  private static class NvmlFieldHolder {
    private static final NvmlField INSTANCE = new NvmlField();
  }

  private static NvmlField getInstance() {
    return NvmlFieldHolder.INSTANCE;
  }

  static List<String> getPciField() {
    return getInstance().pciFields;
  }

  static List<String> getProcessField() {
    return getInstance().processFields;
  }

  static List<String> getMemoryField() {
    return getInstance().memoryFields;
  }
}
