/*
 * Builds, once and lazily, the ordered field-name lists that the JNA structures return from
 * getFieldOrder. The holder class creates the single instance on first access. Each list follows
 * its enum's declaration order, which JNA uses as the native struct layout. Callers receive the
 * same list instance on every call.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu;

import java.util.ArrayList;
import java.util.List;

public class DsmlField {

    private List<String> pciFields;

    private List<String> memoryFields;

    private DsmlField() {
        pciFields = new ArrayList<>(DsmlPciField.values().length);
        for (DsmlPciField field : DsmlPciField.values()) {
            pciFields.add(field.value());
        }

        memoryFields = new ArrayList<>(DsmlMemoryField.values().length);
        for (DsmlMemoryField field : DsmlMemoryField.values()) {
            memoryFields.add(field.value());
        }
    }

    private static class DsmlFieldHolder {
        private static final DsmlField INSTANCE = new DsmlField();
    }

    private static DsmlField getInstance() {
        return DsmlFieldHolder.INSTANCE;
    }

    static List<String> getPciField() {
        return getInstance().pciFields;
    }

    static List<String> getMemoryField() {
        return getInstance().memoryFields;
    }
}
