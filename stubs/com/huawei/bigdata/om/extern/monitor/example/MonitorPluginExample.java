/*
 * Example main doing the management platform's part: it registers a PMS stand-in and an example
 * plug-in as the bean monitorService, then runs a sliced history query of 10 hosts x 20 metrics
 * (30 s period) over one hour and prints the points per key.
 */
package com.huawei.bigdata.om.extern.monitor.example;

import com.huawei.bigdata.om.extern.monitor.ContextUtils;
import com.huawei.bigdata.om.extern.monitor.MonitorBeanFactory;
import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.wcc.framework.business.service.ServiceProxyFactory;

public class MonitorPluginExample {
    public static void main(String[] args) {
        System.setProperty("monitor_ip", "127.0.0.1");
        System.setProperty("monitor_port", "20026");
        LocalPmsService pms = new LocalPmsService();
        ServiceProxyFactory.register(IPmsService.class, "127.0.0.1", 20026, pms);

        long start = 1_700_000_000_000L;
        long end = start + 3_600_000L;
        List<String> hosts = new ArrayList<>();
        List<String> metrics = new ArrayList<>();
        for (int m = 0; m < 20; m++) {
            metrics.add("metric" + m);
            pms.addMetric("metric" + m, "1", 30);
        }
        for (int h = 0; h < 10; h++) {
            hosts.add("host" + h);
            for (String metric : metrics) {
                for (long t = start; t < end; t += 30_000L) {
                    pms.addSample("host" + h, metric, t, String.valueOf(t % 97));
                }
            }
        }
        ContextUtils.registerBean("monitorService", new ExampleMonitorPlugin(hosts));

        Map<String, List<BaseMetricInfoBean>> result =
            MonitorBeanFactory.getMointorService().queryHistoryBeanDataByTimeSlice(hosts, metrics, start, end);
        for (Map.Entry<String, List<BaseMetricInfoBean>> entry : new TreeMap<>(result).entrySet()) {
            System.out.println(entry.getKey() + " " + entry.getValue().size());
        }
        System.out.println("PMS queries: " + pms.getHistoryQueries());
    }
}
