/*
 * Runs the NM metrics system with GaussdbSink as its one sink and checks that node and container
 * metrics become rows in two tables. The sink's connection settings are written to a ZooKeeper
 * znode over a SASL session, with the password stored encrypted, and yarn-site.xml names that
 * znode's path. The test connects to the same database over JDBC to create the tables and poll for
 * rows. Setup order matters: the JAAS and auth properties come before ZooKeeper starts, and the
 * znode and site files before the metrics system initializes.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.huawei.hadoop.LocalZooKeeper;
import com.huawei.hadoop.SiteFiles;
import com.huawei.hadoop.adapter.security.TestEncryptLocalJavaKeyStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedGpuResourcePlugin;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.gpu.SharedGpuNodeResourceUpdateHandler;
import org.apache.hadoop.yarn.server.nodemanager.metrics.NodeManagerMetricsForSharedResource;
import org.apache.hadoop.yarn.util.resource.ResourceUtils;
import org.junit.Test;

/**
 * The NM's metrics system with one GaussdbSink for both contexts, its database named by a znode that a
 * SASL (DIGEST-MD5) ZooKeeper session reads, and the PostgreSQL that .ci/run starts.
 */
public class TestGaussdbSink {

  /**
   * Polls the query every 100 ms for up to 30 s until the count is positive, since the sink writes
   * only once per period; on timeout it returns 0, which fails the caller's assertTrue.
   */
  private static int count(Statement db, String query) throws Exception {
    for (int i = 0; i < 300; i++) {
      try (ResultSet rows = db.executeQuery(query)) {
        // A count(*) query always yields one row, so the result of next() is not checked.
        rows.next();
        if (rows.getInt(1) > 0) {
          return rows.getInt(1);
        }
      }
      Thread.sleep(100);
    }
    return 0;
  }

  @Test
  public void nodeAndContainerRecordsBecomeRows() throws Exception {
    File jaas = Files.createTempFile("jaas", ".conf").toFile();
    // The Server section gives the ZooKeeper server its digest user and the Client section gives
    // the login Curator uses; both are found through java.security.auth.login.config, set just
    // below, before the server starts.
    Files.write(jaas.toPath(), String.join("\n",
        "Server { org.apache.zookeeper.server.auth.DigestLoginModule required user_sink=\"sinkpw\"; };",
        "Client { org.apache.zookeeper.server.auth.DigestLoginModule required username=\"sink\" "
            + "password=\"sinkpw\"; };").getBytes(StandardCharsets.UTF_8));
    System.setProperty("java.security.auth.login.config", jaas.getPath());
    System.setProperty("zookeeper.authProvider.1",
        "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
    // Sets crypter.key to the test provider's key before encrypt is called below.
    System.setProperty("crypter.key", TestEncryptLocalJavaKeyStoreProvider.KEY);
    String zkAddress = LocalZooKeeper.start();
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(zkAddress, new RetryNTimes(3, 1000))) {
      zk.start();
      // The znode holds key=value lines with host and port, user, the encrypted password and the
      // database with its JDBC options, at the path yarn.nodemanager.zk.batch-db-info-path names
      // below.
      zk.create().forPath("/batch-db-info", String.join("\n",
          "nodemanager.sink.gaussdb.host=127.0.0.1:55432",
          "nodemanager.sink.gaussdb.username=hive",
          "nodemanager.sink.gaussdb.password=" + TestEncryptLocalJavaKeyStoreProvider.encrypt("hivepw"),
          "nodemanager.sink.gaussdb.database=hive?sslmode=disable").getBytes(StandardCharsets.UTF_8));
    }

    // The test's own connection uses the JDBC URL from the test.jdbc.url system property.
    try (Connection connection = DriverManager.getConnection(
            System.getProperty("test.jdbc.url"), "hive", "hivepw");
        Statement db = connection.createStatement();
        SiteFiles site = new SiteFiles();
        InputStream ddl = getClass().getResourceAsStream("/gaussdb-sink.sql")) {
      // Drops both tables first so rows from an earlier run can't satisfy the counts.
      db.execute("DROP TABLE IF EXISTS cluster_capability, resource_view");
      // The \A delimiter makes next() return the whole DDL resource as one token.
      db.execute(new Scanner(ddl, "UTF-8").useDelimiter("\\A").next());
      site.write("yarn-site.xml", "hadoop.registry.zk.quorum", zkAddress,
          "yarn.nodemanager.zk.batch-db-info-path", "/batch-db-info");
      // *.period=1 makes the sink flush every second; its keys use the nodemanager prefix, which
      // matches the metrics system initialized next as NodeManager and its
      // hadoop-metrics2-nodemanager.properties file.
      Files.write(Paths.get(site.getDir().getPath(), "hadoop-metrics2-nodemanager.properties"),
          String.join("\n", "*.period=1",
              "nodemanager.sink.gaussdb.class=" + GaussdbSink.class.getName()).getBytes(StandardCharsets.UTF_8));
      DefaultMetricsSystem.initialize("NodeManager");

      // The node: one stand-in GPU, as the shared-GPU plug-in reports it.
      Files.write(Paths.get(System.getenv("GPU_STANDIN_FILE")),
          "gpu 0 FAKE-GPU GPU-0000 0000:3B:00.0 4294967296 0".getBytes(StandardCharsets.UTF_8));
      YarnConfiguration conf = new YarnConfiguration();
      conf.set(YarnConfiguration.RESOURCE_TYPES, "yarn.io/gpu");
      conf.setInt("yarn.resourcemanager.scheduler.resources.gpus.base-unit", 1);
      ResourceUtils.resetResourceTypes(conf);
      Context context = mock(Context.class);
      when(context.getConf()).thenReturn(conf);
      new SharedGpuResourcePlugin().initialize(context);
      // The node capability is 8192 MB and 8 vcores plus the one GPU the plug-in found; the
      // cluster_capability query looks for that GPU's model with an amount of 1.
      new SharedGpuNodeResourceUpdateHandler().updateConfiguredResource(Resource.newInstance(8192, 8));
      NodeManagerMetricsForSharedResource.getInstance().recordNodeMetrics(new int[32]);

      // A container on GPU 0.
      ContainerMetricsWithSharedResource container = ContainerMetricsWithSharedResource.forContainer(
          ContainerId.newContainerId(ApplicationAttemptId.newInstance(
              ApplicationId.newInstance(1, 1), 1), 2), 100, 100000);
      // The resource_view query matches this application id together with gpu_index '{0}' from the
      // GPU recorded next.
      container.recordApplicationId("application_1_0001");
      container.recordAllocatedGpus("0");
      container.recordGpuModel(0, "FAKE-GPU");
      container.recordMemoryUsage(512);
      container.recordCpuUsage(50, 500);
      container.recordGPUMemoryUsage(0, 1024);

      assertTrue(count(db,
          "SELECT count(*) FROM cluster_capability WHERE gpu_model = 'FAKE-GPU' AND gpu_amt = 1") > 0);
      assertTrue(count(db, "SELECT count(*) FROM resource_view"
          + " WHERE application_id = 'application_1_0001' AND gpu_index = '{0}'") > 0);
    }
  }
}
