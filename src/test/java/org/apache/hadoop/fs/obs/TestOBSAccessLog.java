package org.apache.hadoop.fs.obs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.net.ServerSocketUtil;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.Test;

/**
 * The store client built through StaticLog4jConfiguredOBSClientFactory sends its access log to a
 * log4j SimpleSocketServer collector in a child JVM. No other test loads that factory.
 */
public class TestOBSAccessLog {

  /**
   * Returns "" when the file does not exist yet or cannot be read, so the polling lambda sees "no
   * match yet" instead of an exception.
   */
  private static String read(File f) {
    try {
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    } catch (java.io.IOException e) {
      return "";
    }
  }

  @Test(timeout = 120000)
  public void testAccessLinesReachTheCollector() throws Exception {
    File dir = Files.createTempDirectory("collector").toFile();
    File log = new File(dir, "access.log");
    File props = new File(dir, "collector.properties");
    Files.write(props.toPath(), ("log4j.rootLogger=INFO,F\n"
        + "log4j.appender.F=org.apache.log4j.FileAppender\n"
        + "log4j.appender.F.File=" + log.getPath() + "\n"
        + "log4j.appender.F.layout=org.apache.log4j.PatternLayout\n").getBytes(StandardCharsets.UTF_8));
    // Asks for a free port with up to 10 tries; 0 lets the utility pick any port.
    int port = ServerSocketUtil.getPort(0, 10);
    // Reuses this JVM's java binary and class path so log4j's SimpleSocketServer can load. Its
    // output goes to collector.out so the child never blocks on a full pipe.
    Process collector = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "org.apache.log4j.net.SimpleSocketServer",
        String.valueOf(port), props.getPath()).redirectErrorStream(true)
        .redirectOutput(new File(dir, "collector.out")).start();
    try {
      // Probes every 100 ms for up to 30 s until the collector accepts a connection; without this
      // the client could connect before the server listens.
      GenericTestUtils.waitFor(() -> {
        try (Socket probe = new Socket("127.0.0.1", port)) {
          return true;
        } catch (java.io.IOException e) {
          return false;
        }
      }, 100, 30000);
      // Both properties are set before FileSystem.get below builds the client.
      System.setProperty("obs.remotelogger.port", String.valueOf(port));
      System.setProperty("obs.remotelogger.reconnectionDelay", "500");

      Configuration conf = TestOBSListing.conf(TestOBSListing.makeStore());
      conf.set("fs.obs.client.factory.impl", StaticLog4jConfiguredOBSClientFactory.class.getName());
      try (FileSystem fs = FileSystem.get(URI.create("obs://bucket/"), conf)) {
        fs.listStatus(new Path("/dir"));
      }
      // Waits for the listObjects line first, which gives the collector time to write; the
      // getObjectMetadata line for key dir is then checked once.
      GenericTestUtils.waitFor(() -> read(log).contains("listObjects bucket=bucket prefix=dir/"), 100, 30000);
      assertTrue(read(log).contains("getObjectMetadata bucket=bucket key=dir"));
    } finally {
      // Runs even when a wait times out, so the collector JVM never outlives the test.
      collector.destroy();
    }
  }
}
