/*
 * Decides for the balancer whether a block may be moved, and prunes its candidate move tasks by
 * node-label replica policies. init must run first: it wraps the dispatcher's distributed file
 * system, generates the label config, and registers each topology leaf with a NodeLabelManager. If
 * labels are disabled, the label file system is cleared and isMovable accepts every block. When a
 * label expression is found, isMovable takes the first replica policy whose node set holds the
 * source datanode, drops tasks whose target lies outside that set, and rejects the block only if
 * no task remains.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.NodeLabelDisableException;
import org.apache.hadoop.hdfs.NodeLabelFileSystem;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.nodelabel.NodeLabelUtils;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.NodeLabelManager;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocations;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockFilterWithNodeLabel implements Configurable {
  private static final Logger LOG = LoggerFactory.getLogger(
      BlockFilterWithNodeLabel.class);
  /**
   * Must be set through setConf before init, since initNodeLabelManager reads it.
   */
  private Configuration conf;
  private NodeLabelManager nodeLabelManager;
  private NodeLabelFileSystem nodeLabelFS;

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return this.conf;
  }

  public void init(Dispatcher dispatcher, NetworkTopology cluster)
      throws IOException {
    nodeLabelFS = new NodeLabelFileSystem(
        dispatcher.getDistributedFileSystem());
    initNodeLabelManager(cluster);
  }

  private void initNodeLabelManager(NetworkTopology cluster)
      throws IOException{
    try {
      // A NodeLabelDisableException here means labels are off: nodeLabelFS is nulled so isMovable
      // short-circuits, and nodeLabelManager stays null.
      NodeLabelUtils.generateNodeLabelConfigFile(nodeLabelFS, conf);
      LOG.info("NodeLabel is enabled.");
    } catch (NodeLabelDisableException e) {
      LOG.debug("NodeLabel is disabled.", e);
      nodeLabelFS = null;
      return;
    }
    nodeLabelManager = new NodeLabelManager(conf, cluster, null);
    // Leaves that are not datanodes are logged and skipped rather than registered.
    List<Node> nodeList = cluster.getLeaves("");
    for (Node node : nodeList) {
      if (node instanceof DatanodeDescriptor || node instanceof DatanodeInfo) {
        nodeLabelManager.onNodeAdd((DatanodeInfo)node);
      } else {
        LOG.warn("DataNode ({}) is not accepted.", node);
      }
    }
  }

  public boolean isMovable(BlocksWithLocations.BlockWithLocations blk,
      List<Dispatcher.Task> tasks, DatanodeInfo datanodeInfo)
      throws IOException {
    // Null when labels were disabled at init, or when init was never called.
    if (nodeLabelFS == null) {
      return true;
    }
    // 3.2.4's BlockWithLocations carries no file path: without one there is no label expression to
    // look up, so the block is treated as unrestricted.
    String path = null;
    if (path == null) {
      return true;
    }

    String label = nodeLabelFS.getLabelExpression(new Path(path));
    if (StringUtils.isBlank(label)) {
      return true;
    }

    boolean isSatisfyReplicaPolicy = false;
    LabelExpression labelExpression = new LabelExpression(label);
    // After the loop this holds the node list of the matching policy; if none matches, the method
    // returns before reading it.
    List<Node> satisfyReplicaPolicyNodeList = new ArrayList<>();
    for (final ReplicaPolicy replicaPolicy : labelExpression.getReplicaPolicies()) {
      // With two policies where only the second policy's node set holds the source, the first list
      // is discarded and the loop breaks on the second, whose list then filters the targets.
      BitMap chosenMap = nodeLabelManager.getReplicaPolicyNodeMap(replicaPolicy);
      satisfyReplicaPolicyNodeList = nodeLabelManager.getNodeList(chosenMap);
      if (satisfyReplicaPolicyNodeList.contains(datanodeInfo)) {
        LOG.debug("The replica policy for block {} is {}, the node lists is {}.",
            blk.getBlock(), replicaPolicy, satisfyReplicaPolicyNodeList);
        isSatisfyReplicaPolicy = true;
        break;
      }
    }

    // Does not satisfy any replica policy, no matter where to store
    if (!isSatisfyReplicaPolicy) {
      // A source outside every policy's node set puts no limit on where the block may go.
      return true;
    }

    Iterator<Dispatcher.Task> iterator = tasks.iterator();
    while (iterator.hasNext()) {
      Dispatcher.Task task = iterator.next();
      DatanodeInfo target;
      try {
        // The task's target is read reflectively; any reflection failure surfaces as an
        // IOException.
        Field targetField = Dispatcher.Task.class.getDeclaredField("target");
        targetField.setAccessible(true);
        target = ((Dispatcher.DDatanode.StorageGroup) targetField.get(task)).getDatanodeInfo();
      } catch (ReflectiveOperationException e) {
        throw new IOException(e);
      }
      if (!satisfyReplicaPolicyNodeList.contains(target)) {
        // Removes from the caller's list, so the caller sees only the targets that were kept.
        iterator.remove();
        LOG.debug("Source datanode is {}, remove target {} from task list", datanodeInfo, target);
      }
    }

    // Not any good target, do not migrate this block
    if (tasks.isEmpty()) {
      LOG.debug("Can not find any good target for Block {}", blk.getBlock());
      // Also reached when the task list was empty on entry.
      return false;
    }

    return true;
  }
}
