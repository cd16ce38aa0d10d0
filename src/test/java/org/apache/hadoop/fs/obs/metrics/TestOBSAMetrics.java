package org.apache.hadoop.fs.obs.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.mrs.meta.MetaMetricsServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.obs.BasicMetricsConsumer.MetricRecord;
import org.apache.hadoop.net.ServerSocketUtil;
import org.apache.hadoop.test.GenericTestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * obs:// operation metrics posted to the meta service stand-in.
 */
public class TestOBSAMetrics {
  private MetaMetricsServer meta;
  private File records;

  @Before
  public void setUp() throws Exception {
    // The file sits in a fresh temp folder and may not exist before the first report, which is why
    // received() checks for it.
    records = new File(Files.createTempDirectory("meta").toFile(), "records");
    // Port 0 lets the server choose a port; url() reads the real one back.
    meta = new MetaMetricsServer(0, records);
    meta.start();
  }

  @After
  public void tearDown() {
    meta.stop();
  }

  private String url() {
    return "http://127.0.0.1:" + meta.getPort() + MetaMetricsServer.BASE;
  }

  /**
   * Parses one JSON object per line and returns an empty array while the file is absent.
   */
  private JSONObject[] received() throws Exception {
    if (!records.exists()) {
      return new JSONObject[0];
    }
    String[] lines = new String(Files.readAllBytes(records.toPath()), StandardCharsets.UTF_8).split("\n");
    JSONObject[] json = new JSONObject[lines.length];
    for (int i = 0; i < lines.length; i++) {
      json[i] = new JSONObject(lines[i]);
    }
    return json;
  }

  /**
   * Sums "count" per metric name across all reports, for example listStatus 3 in one report and 4
   * in another gives 7.
   */
  private static Map<String, Long> counts(JSONObject[] records) {
    Map<String, Long> counts = new HashMap<>();
    for (JSONObject record : records) {
      JSONArray metrics = record.getJSONArray("metrics_records");
      for (int i = 0; i < metrics.length(); i++) {
        counts.merge(metrics.getJSONObject(i).getString("name"), metrics.getJSONObject(i).getLong("count"), Long::sum);
      }
    }
    return counts;
  }

  @Test(timeout = 180000)
  public void testFsShellListingIsReportedAtExit() throws Exception {
    // Enough folders that the sender is asleep when the process exits.
    File store = Files.createTempDirectory("obs").toFile();
    // 60 folders of 5 files each, 300 files in all.
    int dirs = 60;
    for (int d = 0; d < dirs; d++) {
      assertTrue(new File(store, "bucket/dir/d" + d).mkdirs());
      for (int f = 0; f < 5; f++) {
        Files.write(new File(store, "bucket/dir/d" + d + "/f" + f).toPath(), "a".getBytes(StandardCharsets.UTF_8));
      }
    }
    File conf = Files.createTempDirectory("conf").toFile();
    Files.write(new File(conf, "core-site.xml").toPath(), "<configuration/>".getBytes(StandardCharsets.UTF_8));
    // Each run is its own JVM and appends one report, so run n expects n lines and inspects only
    // the last.
    for (int run = 1; run <= 3; run++) {
      // The folder holding an empty core-site.xml comes first, ahead of any other core-site.xml on
      // the class path.
      Process shell = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          // A task's class path: its application's folder is the last entry.
          "-cp", conf.getPath() + File.pathSeparator + System.getProperty("java.class.path")
              + File.pathSeparator + new File(store, "application_1_0001"),
          "org.apache.hadoop.fs.FsShell",
          "-D", "fs.obs.impl=org.apache.hadoop.fs.obs.OBSFileSystem",
          "-D", "fs.obs.endpoint=" + store.getPath(),
          "-D", "fs.obs.metrics.consumer=" + OBSAMetricsProvider.class.getName(),
          "-D", "mrs.meta.obs.url=" + url(),
          "-ls", "-R", "obs://bucket/dir").redirectErrorStream(true)
          .redirectOutput(new File(conf, "shell.out")).start();
      // The report is read right after exit without waiting, so it must already be written when
      // the process ends.
      assertEquals(0, shell.waitFor());
      JSONObject[] received = received();
      assertEquals(run, received.length);
      Map<String, Long> counts = counts(new JSONObject[] {received[run - 1]});
      // Expected: one listStatus for dir plus one per subfolder, 60 + 1 = 61, and a single
      // getFileStatus.
      assertEquals(counts.toString(), dirs + 1, (long) counts.get("listStatus"));
      assertEquals(counts.toString(), 1, (long) counts.get("getFileStatus"));
    }
  }

  @Test(timeout = 120000)
  public void testPeriodicReportAndUnreachableService() throws Exception {
    Configuration conf = new Configuration(false);
    conf.set("mrs.meta.obs.url", url());
    // Built directly from a bare Configuration, without any file system.
    OBSAMetricsProvider provider = new OBSAMetricsProvider(URI.create("obs://bucket/"), conf);
    // One successful and one failed listStatus; putMetrics returns true when the record is
    // accepted.
    assertTrue(provider.putMetrics(new MetricRecord("fs", "listStatus", true, 5)));
    assertTrue(provider.putMetrics(new MetricRecord("fs", "listStatus", false, 7)));

    Configuration down = new Configuration(false);
    // A free port with nothing listening, and no retries, so each send fails at once.
    down.set("mrs.meta.obs.url", "http://127.0.0.1:" + ServerSocketUtil.getPort(0, 10) + "/rest/meta/obs");
    down.setInt("mrs.meta.obs.metric.send.numretries", 0);
    OBSAMetricsProvider unreachable = new OBSAMetricsProvider(URI.create("obs://bucket/"), down);

    // Polls every 200 ms for up to 60 s for the first periodic report. A read or parse error
    // counts as "not yet".
    GenericTestUtils.waitFor(() -> {
      try {
        return received().length > 0;
      } catch (Exception e) {
        return false;
      }
    }, 200, 60000);
    JSONObject record = received()[0];
    // Throws if slot_id is not a UUID.
    UUID.fromString(record.getString("slot_id"));
    // The first report carries counter 0.
    assertEquals(0, record.getLong("counter"));
    JSONArray metrics = record.getJSONArray("metrics_records");
    boolean found = false;
    for (int i = 0; i < metrics.length(); i++) {
      JSONObject m = metrics.getJSONObject(i);
      if (m.getString("name").equals("listStatus")) {
        // Both records count toward 2; only the second one failed, giving failed_count 1.
        assertEquals(2, m.getLong("count"));
        assertEquals(1, m.getLong("failed_count"));
        found = true;
      }
    }
    assertTrue(found);
    // The failed listStatus record shows up in failed_operations with op_success false.
    JSONObject failed = record.getJSONArray("failed_operations").getJSONObject(0);
    assertEquals("listStatus", failed.getString("op_name"));
    assertEquals(false, failed.getBoolean("op_success"));

    // Keeps feeding the unreachable provider until putMetrics returns false, that is, until it
    // refuses new records.
    GenericTestUtils.waitFor(() -> !unreachable.putMetrics(new MetricRecord("fs", "listStatus", true, 1)),
        200, 60000);
    provider.close();
  }
}
