/*
 * Enumerates query kinds: service, role, host, report, plus a default.
 */
package com.huawei.bigdata.om.extern.monitor.bean;

public enum MonitorRequestType {
    QUERY_SERVICE,
    QUERY_ROLE,
    QUERY_HOST,
    QUERY_REPORT,
    QUERY_DEFAULT
}
