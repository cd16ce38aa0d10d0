package com.huawei.bigdata.om.extern.monitor.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 元数据信息
 */
public class MetaData {
    private List<DataColumn> columns = new ArrayList<>();

    private Map<String, DataColumn> finder = new HashMap<>();

    public List<DataColumn> getColumns() {
        return columns;
    }

    /**
     * Null is rejected with false. The index is set to the column's position in the list. A second
     * column with an existing name stays in the list but replaces the earlier one for name
     * lookups.
     */
    public boolean addColumn(DataColumn column) {
        if(column == null) {
            return false;
        }
        if (columns.add(column)) {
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

    /**
     * Returns -1 when no column has that name.
     */
    public int indexOf(String name) {
        DataColumn column = finder.get(name);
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
     * Only the list is replaced; finder and the stored column indexes are not rebuilt, so the list
     * and finder must be given matching contents.
     */
    public void setColumns(List<DataColumn> columns) {
        this.columns = columns;
    }

    public void setFinder(Map<String, DataColumn> finder) {
        this.finder = finder;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MetaData)) return false;
        final MetaData other = (MetaData) o;
        // canEqual lets a subclass refuse equality with a plain MetaData, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$columns = this.getColumns();
        final Object other$columns = other.getColumns();
        if (this$columns == null ? other$columns != null : !this$columns.equals(other$columns)) return false;
        final Object this$finder = this.getFinder();
        final Object other$finder = other.getFinder();
        if (this$finder == null ? other$finder != null : !this$finder.equals(other$finder)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MetaData;
    }

    @Override
    public int hashCode() {
        // A null field hashes as 43, matching equals, which treats two nulls as equal.
        final int PRIME = 59;
        int result = 1;
        final Object $columns = this.getColumns();
        result = result * PRIME + ($columns == null ? 43 : $columns.hashCode());
        final Object $finder = this.getFinder();
        result = result * PRIME + ($finder == null ? 43 : $finder.hashCode());
        return result;
    }
}
