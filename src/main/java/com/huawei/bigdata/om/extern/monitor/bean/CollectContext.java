/*
 * Lombok-generated accessors carry two property sets for one collection: user settings and
 * component settings.
 */
package com.huawei.bigdata.om.extern.monitor.bean;

import lombok.Data;

import java.util.Properties;

@Data
public class CollectContext {
    /**
     * 用户配置
     */
    private Properties userProperties;

    /**
     * 组件的配置
     */
    private Properties componentProperties;
}
