/*
 * Lombok data bean holding a query's type, object, instance name, report name and collection
 * context.
 */
package com.huawei.bigdata.om.extern.monitor.bean;

import lombok.Data;

@Data
public class MonitorCollectRequest {

    private String queryType;

    private String queryObject;

    private String instanceName;

    private String reportName;

    private CollectContext collectContext;
}
