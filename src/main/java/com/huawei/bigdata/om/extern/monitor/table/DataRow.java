/*
 * Holds one row of values as an Object array addressed by position; constructors and setData store
 * the given array as is, without copying it.
 */
package com.huawei.bigdata.om.extern.monitor.table;

import java.util.Arrays;

/**
 * 数据行
 */
public class DataRow {
    private Object[] data;

    /**
     * Leaves data null, so getValue and setValue throw NullPointerException until setData is
     * called.
     */
    public DataRow() {}

    public DataRow(Object... data) {
        this.data = data;
    }

    /**
     * Allocates rowCount empty slots, all starting as null.
     */
    public DataRow(int rowCount) {
        this.data = new Object[rowCount];
    }

    public void setData(Object[] data) {
        this.data = data;
    }

    public Object[] getData() {
        return data;
    }

    public Object getValue(int index) {
        return this.data[index];
    }

    public void setValue(int index, Object value) {
        data[index] = value;
    }

    @Override
    public String toString() {
        return "DataRow{" +
                "data=" + Arrays.toString(data) +
                '}';
    }
}
