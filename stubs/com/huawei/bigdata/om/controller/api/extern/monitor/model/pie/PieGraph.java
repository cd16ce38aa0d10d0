/*
 * Stand-in for the management platform's monitor model type of the same name: a type only, no
 * line of the project calls a member of it.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor.model.pie;

public class PieGraph {
}
