/*
 * Starts one standalone ZooKeeper server for tests. It takes a free port and a fresh data
 * directory, binds the client port to loopback, and runs ZooKeeperServerMain on a daemon thread
 * that does not keep the JVM alive. It then probes the port until a connection succeeds.
 */
package com.huawei.hadoop;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;

/** A standalone ZooKeeper on 127.0.0.1, run in a daemon thread for the rest of the test JVM. */
public final class LocalZooKeeper {
  private LocalZooKeeper() {
  }

  /** Starts it and returns its address once it accepts connections. */
  public static String start() throws Exception {
    // Turns off the admin server, so the instance opens only its client port.
    System.setProperty("zookeeper.admin.enableServer", "false");
    int port;
    // Binding port 0 lets the system pick a free port; the socket closes right away so ZooKeeper
    // can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Properties properties = new Properties();
    properties.setProperty("dataDir", Files.createTempDirectory("zk").toString());
    properties.setProperty("clientPort", String.valueOf(port));
    properties.setProperty("clientPortAddress", "127.0.0.1");
    QuorumPeerConfig peerConfig = new QuorumPeerConfig();
    peerConfig.parseProperties(properties);
    ServerConfig config = new ServerConfig();
    config.readFrom(peerConfig);
    Thread server = new Thread(() -> {
      try {
        new ZooKeeperServerMain().runFromConfig(config);
      } catch (Exception e) {
        // Thrown on the server thread, so start sees such a failure only as probes that never
        // connect.
        throw new IllegalStateException(e);
      }
    }, "zookeeper");
    server.setDaemon(true);
    server.start();
    // Up to 101 probes 100 ms apart, about 10 s; the last connection error is rethrown.
    for (int i = 0; ; i++) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        return "127.0.0.1:" + port;
      } catch (IOException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }
}
