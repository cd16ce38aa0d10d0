/*
 * Tests the time-sliced history query of ExampleMonitorPlugin against one LocalPmsService,
 * registered once at the address also written to the monitor_ip and monitor_port properties. setUp
 * adds metric0 to metric19 and one metric named fast to that service. Because the service and its
 * counters outlive each test, every test reads getHistoryQueries before its call and asserts only
 * on the difference.
 */
package com.huawei.bigdata.om.extern.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.bigdata.om.extern.monitor.example.ExampleMonitorPlugin;
import com.huawei.bigdata.om.extern.monitor.example.LocalPmsService;
import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.wcc.framework.business.service.ServiceProxyFactory;

/**
 * The sliced history query of a plug-in registered as monitorService, on one PMS stand-in and one
 * metric catalogue for the JVM (the plug-in base keeps both statically).
 */
public class TestMonitorPlugin {
    /**
     * A fixed start in epoch milliseconds, so every sample time and expected key is reproducible
     * from run to run.
     */
    private static final long START = 1_700_000_000_000L;
    private static final LocalPmsService PMS = new LocalPmsService();

    @BeforeClass
    public static void setUp() {
        // The same host and port that the register call below uses for the IPmsService proxy.
        System.setProperty("monitor_ip", "127.0.0.1");
        System.setProperty("monitor_port", "20026");
        ServiceProxyFactory.register(IPmsService.class, "127.0.0.1", 20026, PMS);
        for (int m = 0; m < 20; m++) {
            PMS.addMetric("metric" + m, "1", 30);
        }
        PMS.addMetric("fast", "3", 1);
    }

    private static List<String> names(String prefix, int n) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            names.add(prefix + i);
        }
        return names;
    }

    @Test
    public void testSlicedQueryMergesEverySampleOnce() {
        List<String> hosts = names("host", 10);
        List<String> metrics = names("metric", 20);
        long end = START + 3_600_000L;
        Set<String> expected = new HashSet<>();
        for (String host : hosts) {
            for (String metric : metrics) {
                // Samples every 30 s, including one at the excluded end.
                for (long t = START; t <= end; t += 30_000L) {
                    PMS.addSample(host, metric, t, "v");
                    // The sample at end is stored but not expected, so the check proves the range
                    // excludes its end: 3,600,000 / 30,000 gives 121 stored samples per host and
                    // metric, of which 120 are expected.
                    if (t < end) {
                        expected.add(host + "/" + metric + "/" + t);
                    }
                }
            }
        }
        // Registered under the name monitorService, which is the bean the query below reaches
        // through MonitorBeanFactory.
        ContextUtils.registerBean("monitorService", new ExampleMonitorPlugin(hosts));
        int before = PMS.getHistoryQueries();

        Map<String, List<BaseMetricInfoBean>> result =
            MonitorBeanFactory.getMointorService().queryHistoryBeanDataByTimeSlice(hosts, metrics, START, end);

        // 10 hosts and 20 metrics over one hour must be covered by exactly 8 history queries,
        // which pins down how the request is sliced.
        assertEquals(8, PMS.getHistoryQueries() - before);
        Set<String> seen = new HashSet<>();
        int points = 0;
        for (List<BaseMetricInfoBean> list : result.values()) {
            for (BaseMetricInfoBean b : list) {
                seen.add(b.getHostName() + "/" + b.getMetricName() + "/" + b.getTime());
                points++;
            }
        }
        // Comparing the set and then the count catches both a lost sample and one returned twice:
        // 10 × 20 × 120 = 24,000 distinct keys and 24,000 beans.
        assertEquals(expected, seen);
        assertEquals(expected.size(), points);
    }

    @Test(timeout = 60000)
    public void testZeroSliceTakesOnePeriod() {
        // fast sits at index 0, ahead of 1000 unknown names. Over 3000 hosts and a 10 s range, the
        // query must take exactly 10 history calls and finish within the timeout.
        List<String> metrics = names("m", 1000);
        metrics.add(0, "fast");
        ExampleMonitorPlugin plugin = new ExampleMonitorPlugin(names("h", 3000));
        int before = PMS.getHistoryQueries();
        plugin.queryHistoryBeanDataByTimeSlice(plugin.getHostNames(), metrics, START, START + 10_000L);
        assertEquals(10, PMS.getHistoryQueries() - before);
    }

    @Test
    public void testUnknownFirstMetricQueriesNothing() {
        ExampleMonitorPlugin plugin = new ExampleMonitorPlugin(names("host", 2));
        int before = PMS.getHistoryQueries();
        List<String> metrics = new ArrayList<>();
        metrics.add("unknown");
        // With only an unknown metric, the query returns null before any history call is made.
        assertNull(plugin.queryHistoryBeanDataByTimeSlice(plugin.getHostNames(), metrics, START, START + 60_000L));
        assertEquals(before, PMS.getHistoryQueries());
    }
}
