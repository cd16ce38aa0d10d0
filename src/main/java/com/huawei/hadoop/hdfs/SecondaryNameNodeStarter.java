package com.huawei.hadoop.hdfs;

import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_HA_NAMENODES_KEY_PREFIX;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_DIR_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_CHECKPOINT_EDITS_DIR_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_KERBEROS_PRINCIPAL_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_KEYTAB_FILE_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_NAME_DIR_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_NUM_CHECKPOINTS_RETAINED_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_SHARED_EDITS_DIR_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_SECONDARY_NAMENODE_KERBEROS_PRINCIPAL_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_SECONDARY_NAMENODE_KEYTAB_FILE_KEY;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.namenode.SecondaryNameNode;
import org.apache.hadoop.util.ExitUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zkfc requires two namenodes.
 * Under single node scenario, no need run hadoop HA for namenode
 * however zkfc required two namenodes, which means secondary namenode
 * required to start under single node mode
 */
public class SecondaryNameNodeStarter {
  private static final Logger LOG = LoggerFactory.getLogger(SecondaryNameNodeStarter.class);
  private static final String FAKE_NN_ID = "fake-nn-id";
  private static final String DIR_NAME = "secondaryNN";
  private static final String SINGLE_NAMENODE_FLAG = "single.namenode.flag";

  private static void modifyConf(Configuration conf) {
    String nsId = DFSUtil.getNamenodeNameServiceId(conf);
    String namenodeId = HAUtil.getNameNodeId(conf, nsId);
    // need modify namenode rpc address and community address key
    NameNode.initializeGenericKeys(conf, nsId, namenodeId);

    // no need for share.edits.dir in single namenode case.
    conf.unset(DFS_NAMENODE_SHARED_EDITS_DIR_KEY);
    // Both the plain key and the nameservice-suffixed key are unset, so neither form can bring
    // shared edits back.
    conf.unset(DFS_NAMENODE_SHARED_EDITS_DIR_KEY + "." + nsId);

    // remove the fake namenode id so only the real one remains
    String namenodesKey = DFS_HA_NAMENODES_KEY_PREFIX + "." + nsId;
    String allNNs = conf.get(namenodesKey);
    // Both the fake id and every comma are stripped, so "nn1,fake-nn-id" becomes "nn1". A list
    // holding two real ids would merge into one id with no separator, so this step assumes exactly
    // one real namenode id.
    allNNs = StringUtils.remove(allNNs, FAKE_NN_ID);
    allNNs = StringUtils.remove(allNNs, ",");
    conf.set(namenodesKey, allNNs);

    // sometimes namenode kerberos principal and keytab are the same
    String principal = conf.get(DFS_NAMENODE_KERBEROS_PRINCIPAL_KEY);
    // Copied only when set, so an absent namenode principal or keytab keeps whatever secondary
    // value is already configured.
    if (principal != null) {
      conf.set(DFS_SECONDARY_NAMENODE_KERBEROS_PRINCIPAL_KEY, principal);
    }

    String keytab = conf.get(DFS_NAMENODE_KEYTAB_FILE_KEY);
    if (keytab != null) {
      conf.set(DFS_SECONDARY_NAMENODE_KEYTAB_FILE_KEY, keytab);
    }

    // only support one name dir in single name node cluster
    // if contains more than one name dir, only use the first dir as the checkpoint dir
    Collection<String> nnDirs = conf.getTrimmedStringCollection(DFS_NAMENODE_NAME_DIR_KEY);
    // An empty dfs.namenode.name.dir throws NoSuchElementException here. main catches it as a
    // Throwable and exits with status 1.
    String nnDir = nnDirs.iterator().next();
    // With the first name dir "/data/nn", image and edits checkpoints both go to
    // "/data/nn/secondaryNN".
    String checkpointDirs = nnDir + "/" + DIR_NAME;
    conf.set(DFS_NAMENODE_CHECKPOINT_DIR_KEY, checkpointDirs);
    conf.set(DFS_NAMENODE_CHECKPOINT_EDITS_DIR_KEY, checkpointDirs);
    // only retain one image
    conf.setInt(DFS_NAMENODE_NUM_CHECKPOINTS_RETAINED_KEY, 1);
  }

  private static void startSecondaryNameNode(Configuration conf)
      throws IOException {
    LOG.info("start Secondary NameNode.");
    SecondaryNameNode secondaryNameNode = new SecondaryNameNode(conf);
    // This blocks in the checkpoint loop for the life of the process.
    secondaryNameNode.run();
  }

  public static void main(String[] argv) throws Exception {
    org.apache.hadoop.util.StringUtils.startupShutdownMessage(SecondaryNameNodeStarter.class, argv, LOG);
    Configuration conf = new HdfsConfiguration();

    // Only the flag's presence counts; any value, even an empty one, enables the start.
    if (conf.get(SINGLE_NAMENODE_FLAG) == null) {
      LOG.warn("Not single node cluster, no need run Secondary NameNode");
      return;
    }

    try {
      modifyConf(conf);
      startSecondaryNameNode(conf);
    } catch (Throwable t) {
      LOG.error("Failed to start secondary namenode", t);
      // Any failure in setup or in run ends the JVM with a non-zero status instead of returning
      // quietly.
      ExitUtil.terminate(1);
    }
  }
}
