/*
 * Keeps an ordered list of DataColumn objects plus a name-keyed map over the same objects, so a
 * column can be found by position or by name. addColumn keeps the two in step and gives each
 * column its list position as its index. Lombok builds equals and hashCode from both fields.
 */
package com.huawei.bigdata.om.extern.monitor.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * 元数据信息
 */
@EqualsAndHashCode
public class MetaData {
    private List<DataColumn> columns = new ArrayList<>();

    private Map<String, DataColumn> finder = new HashMap<>();

    public List<DataColumn> getColumns() {
        return columns;
    }

    /**
     * A null column is rejected. With a duplicate name the list keeps both columns, but the map
     * keeps only the later one.
     */
    public boolean addColumn(DataColumn column) {
        if(column == null) {
            return false;
        }
        if (columns.add(column)) {
            // The index is the position just appended, so the third column added gets index 2.
            column.setIndex(columns.size() - 1);
            finder.put(column.getName(), column);
            return true;
        }
        return false;
    }

    public DataColumn getColumn(int index){
        return columns.get(index);
    }

    public DataColumn getColumn(String name){
        return finder.get(name);
    }

    public int indexOf(String name) {
        DataColumn column = finder.get(name);
        // Unknown names give -1 rather than an exception.
        return column == null ? -1 : column.getIndex();
    }

    @Override
    public String toString() {
        return "MetaData{" +
                "columns=" + columns +
                '}';
    }

    public Map<String, DataColumn> getFinder() {
        return finder;
    }

    /**
     * Replaces the list without touching finder or any column index, so callers must keep the list
     * and the map consistent themselves.
     */
    public void setColumns(List<DataColumn> columns) {
        this.columns = columns;
    }

    public void setFinder(Map<String, DataColumn> finder) {
        this.finder = finder;
    }
}
