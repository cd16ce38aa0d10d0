/*
 * Example of a concrete monitoring plug-in, as the management platform would load one: it serves
 * the hosts it was built with.
 */
package com.huawei.bigdata.om.extern.monitor.example;

import com.huawei.bigdata.om.extern.monitor.AbstractMonitorPlugin;
import com.omm.extern.pms.BaseMetricInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExampleMonitorPlugin extends AbstractMonitorPlugin {
    private final List<String> hostNames;

    public ExampleMonitorPlugin(List<String> hostNames) {
        this.hostNames = hostNames;
    }

    @Override
    public List<String> getHostNames() {
        return hostNames;
    }

    @Override
    public Map<String, List<BaseMetricInfoBean>> queryHistoryDataByFuzzyHostName(String hostNamePattern,
        List<String> metricNames, long startTime, long endTime) {
        List<String> matching = new ArrayList<>();
        for (String host : hostNames) {
            if (host.matches(hostNamePattern)) {
                matching.add(host);
            }
        }
        return queryHistoryBeanDataByTimeSlice(matching, metricNames, startTime, endTime);
    }
}
