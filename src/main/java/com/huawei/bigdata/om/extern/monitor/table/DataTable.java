package com.huawei.bigdata.om.extern.monitor.table;

/**
 * Table of collected report data.
 */
public class DataTable {
}
