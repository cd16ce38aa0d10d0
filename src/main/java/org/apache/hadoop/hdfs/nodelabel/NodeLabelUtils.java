/*
 * Builds a host-to-labels properties file from the node label assignments listed by a
 * NodeLabelFileSystem, then points a Configuration at that file. Each host key is resolved to an
 * IP address, or written as /host/ when resolution fails, and its labels are joined with commas.
 * The file is a temporary file deleted at JVM exit, so the resulting configuration is only usable
 * in the running process. The same call also selects BlockPlacementPolicyWithNodeLabel as the
 * block replicator.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.NodeLabelFileSystem;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeLabel;
import org.apache.hadoop.net.NetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLabelUtils {

  private static final Logger LOG = LoggerFactory
      .getLogger(NodeLabelUtils.class);

  /**
   * Throwing here blocks instantiation even through reflection; every member is static.
   */
  private NodeLabelUtils() {
    throw new IllegalStateException();
  }

  public static String getIpFromHostname(String host) {
    try {
      // A local interface address is tried first, then normal name resolution; an IOException from
      // either, such as an unknown host, is logged and turned into null rather than thrown.
      InetAddress inetAddress = NetUtils.getLocalInetAddress(host);
      if (inetAddress == null) {
        inetAddress = InetAddress.getByName(host);
      }
      if (inetAddress == null) {
        return null;
      }
      return inetAddress.getHostAddress();
    } catch (IOException e) {
      LOG.warn("Failed to obtain the IP address of host: {}.", host, e);
      return null;
    }
  }

  public static void generateNodeLabelConfigFile(DistributedFileSystem dfs,
      Configuration conf) throws IOException {
    NodeLabelFileSystem nodeLabelFS = new NodeLabelFileSystem(dfs);
    generateNodeLabelConfigFile(nodeLabelFS, conf);
  }

  public static void generateNodeLabelConfigFile(NodeLabelFileSystem nodeLabelFS,
      Configuration conf) throws IOException {

    Map<String, List<String>> nodeLabelInfos = nodeLabelFS.listNodeLabelInfo();

    Properties properties = new Properties();
    for (Map.Entry<String, List<String>> nodeLabelInfoOne : nodeLabelInfos
        .entrySet()) {
      String host = nodeLabelInfoOne.getKey();
      String ip = NodeLabelUtils.getIpFromHostname(host);
      // Fall back to host name(^"/hostname/") if cannot find IP address of the
      // host
      String nodeKey = ip == null ? "/" + host + "/" : ip;
      // Example: an unresolvable host dn1 with labels [ssd, fast] is stored as key /dn1/ with
      // value ssd,fast.
      String labels = StringUtils.join(nodeLabelInfoOne.getValue(), ',');
      properties.setProperty(nodeKey, labels);
    }

    File tmpFile = File.createTempFile("nodelabel-host2label-", ".conf");
    tmpFile.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(tmpFile)) {
      properties.store(out, "for node label move");
    }

    // Both settings are made only after the file is stored, so a failed write leaves the
    // Configuration unchanged.
    conf.set("dfs.nodelabel.host2labels.file",
        tmpFile.getCanonicalPath());
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNodeLabel.class.getName());
  }

}
