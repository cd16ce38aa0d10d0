package com.huawei.bigdata.om.extern.monitor.bean;

/**
 * Parameters of a monitor data request.
 */
public class MonitorRequestParams {
}
