/*
 * Starts one MiniYARNCluster for the whole class, serving real RPC with servers from
 * BCRpcServerFactoryPBImpl on fixed ports chosen before startup, with node labels enabled and
 * stored under a temporary directory. runOldClient launches client programs in a child JVM. Their
 * class path is the generated yarn-site.xml directory followed by the entries listed in
 * target/old-client-classpath.txt. The tests parse the child's output and then check the
 * ResourceManager's own state, so a call only counts when it also reached the server. The last
 * test sends the label call through a current admin proxy built from the same conf.
 */
package org.apache.hadoop.yarn.factories.impl.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.SiteFiles;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.client.ClientRMProxy;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.api.ResourceManagerAdministrationProtocol;
import org.apache.hadoop.yarn.server.api.protocolrecords.ReplaceLabelsOnNodeRequest;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A MiniYARNCluster whose RPC servers come from BCRpcServerFactoryPBImpl, called by a 2.8.5
 * client in a child JVM (src/test/old-client) and by a current admin client.
 */
public class TestBCOldYarnClient {
  /**
   * The cluster and conf are shared by all tests and by runOldClient, which reads the RM addresses
   * from conf.
   */
  private static MiniYARNCluster cluster;
  private static YarnConfiguration conf;

  /**
   * Binds port 0 so the OS picks a free port, then closes the socket and returns the loopback
   * address with that port.
   */
  private static String freeAddress() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return "127.0.0.1:" + socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void startCluster() throws Exception {
    conf = new YarnConfiguration();
    conf.set(YarnConfiguration.IPC_SERVER_FACTORY_CLASS, BCRpcServerFactoryPBImpl.class.getName());
    // Real RPC and fixed ports make the daemons listen on the addresses set below, which the child
    // JVM needs to reach them.
    conf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_USE_RPC, true);
    conf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_FIXED_PORTS, true);
    conf.setBoolean(YarnConfiguration.NODE_LABELS_ENABLED, true);
    conf.set(YarnConfiguration.FS_NODE_LABELS_STORE_ROOT_DIR,
        Files.createTempDirectory("labels").toUri().toString());
    // Each daemon address gets its own free port, assigned before the cluster is built.
    for (String key : new String[] {YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_ADMIN_ADDRESS,
        YarnConfiguration.RM_SCHEDULER_ADDRESS, YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS,
        YarnConfiguration.RM_WEBAPP_ADDRESS, YarnConfiguration.TIMELINE_SERVICE_ADDRESS,
        YarnConfiguration.TIMELINE_SERVICE_WEBAPP_ADDRESS}) {
      conf.set(key, freeAddress());
    }
    // One RM, one NM, one local dir and one log dir; the final true enables the application
    // history server.
    cluster = new MiniYARNCluster("bc", 1, 1, 1, 1, true);
    cluster.init(conf);
    cluster.start();
  }

  @AfterClass
  public static void stopCluster() {
    // The null check covers a failed startCluster, where cluster may never have been assigned.
    if (cluster != null) {
      cluster.stop();
    }
  }

  /**
   * Runs a 2.8.5 client program in a child JVM, with a yarn-site.xml naming the RM's addresses on
   * its class path, and returns its output once it exited 0.
   */
  private static String runOldClient(String log, String... args) throws Exception {
    File siteDir;
    // Only the RM and admin addresses go into the generated yarn-site.xml, and its directory comes
    // first on the child's class path.
    try (SiteFiles site = new SiteFiles()) {
      site.write("yarn-site.xml", YarnConfiguration.RM_ADDRESS, conf.get(YarnConfiguration.RM_ADDRESS),
          YarnConfiguration.RM_ADMIN_ADDRESS, conf.get(YarnConfiguration.RM_ADMIN_ADDRESS));
      siteDir = site.getDir();
    }
    String classpath = siteDir + File.pathSeparator + new String(Files.readAllBytes(
        Paths.get("target", "old-client-classpath.txt")), StandardCharsets.UTF_8).trim();
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath));
    command.addAll(Arrays.asList(args));
    File logFile = new File("target", log);
    // stderr is merged into the log file, so the whole transcript is kept under target for failed
    // runs.
    Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logFile).start();
    assertTrue("old client timed out", child.waitFor(3, TimeUnit.MINUTES));
    String output = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    // The full output is the failure message, so a nonzero exit shows what the child printed.
    assertEquals(output, 0, child.exitValue());
    return output;
  }

  @Test
  public void oldClientSubmitsPollsAndLists() throws Exception {
    String output = runOldClient("old-client.log", "src/test/old-client/OldClient.java",
        conf.get(YarnConfiguration.RM_ADDRESS), conf.get(YarnConfiguration.TIMELINE_SERVICE_ADDRESS));

    assertTrue(output, output.contains("report name=old-client-app tags=[old] state=FAILED"));
    // (?s) lets .* cross newlines. The leading .* is greedy, so the token after the last
    // "submitted " is taken. If nothing matches, the whole output is returned unchanged.
    String appIdText = output.replaceAll("(?s).*submitted (\\S+).*", "$1");
    assertTrue(output, output.contains("listed " + appIdText + " old-client-app"));
    assertTrue(output, output.contains("history apps="));

    ResourceManager rm = cluster.getResourceManager();
    RMApp app = rm.getRMContext().getRMApps().get(ApplicationId.fromString(appIdText));
    assertEquals("old-client-app", app.getName());
    assertEquals(Collections.singleton("old"), app.getApplicationTags());
  }

  @Test
  public void oldAdminAddsLabelsThatOldClientsList() throws Exception {
    runOldClient("old-rmadmin.log", "org.apache.hadoop.yarn.client.cli.RMAdminCLI",
        "-addToClusterNodeLabels", "x,y");
    assertTrue(cluster.getResourceManager().getRMContext().getNodeLabelManager()
        .getClusterNodeLabelNames().containsAll(Arrays.asList("x", "y")));
    // -lnl lists the cluster's node labels, so labels added through the old admin CLI must be
    // visible to the old cluster CLI in this format.
    String output = runOldClient("old-cluster-cli.log", "org.apache.hadoop.yarn.client.cli.ClusterCLI", "-lnl");
    assertTrue(output, output.contains("<x:exclusivity=true>,<y:exclusivity=true>"));
  }

  @Test
  public void replaceLabelsOnNodeReachesTheLabelManager() throws Exception {
    ResourceManager rm = cluster.getResourceManager();
    // The gpu label is added through the manager directly, so only the node replacement travels
    // over the admin RPC.
    rm.getRMContext().getNodeLabelManager()
        .addToCluserNodeLabelsWithDefaultExclusivity(Collections.singleton("gpu"));
    NodeId node = NodeId.newInstance("node1", 0);
    ResourceManagerAdministrationProtocol admin =
        ClientRMProxy.createRMProxy(conf, ResourceManagerAdministrationProtocol.class);
    admin.replaceLabelsOnNode(ReplaceLabelsOnNodeRequest.newInstance(
        Collections.singletonMap(node, Collections.singleton("gpu"))));
    assertEquals(Collections.singleton("gpu"),
        rm.getRMContext().getNodeLabelManager().getNodeLabels().get(node));
  }
}
