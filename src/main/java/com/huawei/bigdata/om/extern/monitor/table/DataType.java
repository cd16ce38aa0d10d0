/*
 * Lists five value types, each carrying a lowercase name in the package-visible type field.
 */
package com.huawei.bigdata.om.extern.monitor.table;

/**
 * 数据类型
 */
public enum DataType {
    DOUBLE("double"),

    FLOAT("float"),

    LONG("long"),

    INT("int"),

    STRING("string");

    String type;

    DataType(String type)
    {
        this.type = type;
    }
}
