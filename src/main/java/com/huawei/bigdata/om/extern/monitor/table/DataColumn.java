package com.huawei.bigdata.om.extern.monitor.table;

/**
 * A named column of a data table, with its position in the table's metadata.
 */
public class DataColumn {
    private String name;

    /**
     * Stays 0 until setIndex is called, so 0 means either the first column or not yet set.
     */
    private int index;

    public DataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "DataColumn{name=" + name + ", index=" + index + '}';
    }
}
