/*
 * ZKNodeLabelsStore persists the node labels manager's state in ZooKeeper. Each operation starts
 * the Curator client, does its work and closes the client again, and isZkManagerClosed keeps those
 * start and close calls paired. Every update rewrites a full mirror of the cluster labels, plus
 * the node-to-labels mapping under centralized configuration, as length-delimited protobuf.
 * Recovery reads those nodes back into the manager. When the label node holds no data, recovery
 * instead migrates a file-system store into ZooKeeper once. init must run first, because it sets
 * the paths the other methods use.
 */
package org.apache.hadoop.yarn.nodelabels;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.curator.ZKCuratorManager;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.NodeLabel;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos;
import org.apache.hadoop.yarn.server.api.protocolrecords.AddToClusterNodeLabelsRequest;
import org.apache.hadoop.yarn.server.api.protocolrecords.ReplaceLabelsOnNodeRequest;
import org.apache.hadoop.yarn.server.api.protocolrecords.impl.pb.AddToClusterNodeLabelsRequestPBImpl;
import org.apache.hadoop.yarn.server.api.protocolrecords.impl.pb.ReplaceLabelsOnNodeRequestPBImpl;
import org.apache.zookeeper.data.ACL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKNodeLabelsStore implements NodeLabelsStore {

  public static final String ZK_PARENT_PATH_KEY =
      "yarn.resourcemanager.zk-nodelabels-store.parent-path";
  public static final String ZK_PARENT_PATH_DEFAULT = "/rmstore/nodelabels";

  public static final String NODELABEL_MIRROR_FILENAME = "nodelabel.mirror";
  public static final String NODE_TO_LABEL_FILENAME = "node2label.mirror";

  public static final String BACKUP_FILE_SUFFIX = ".bak";

  private static final Logger LOG =
      LoggerFactory.getLogger(ZKNodeLabelsStore.class);

  /**
   * Not held open: each public operation starts it and closes it again through the ensure helpers.
   */
  private ZKCuratorManager zkManager;

  // ZK node holding the cluster node labels mirror.
  private String nodelabelPath;

  // ZK node holding the node to labels mapping; set only for centralized
  // configuration.
  private String node2labelPath;

  private Configuration conf;

  private CommonNodeLabelsManager mgr;
  /**
   * Starts as true so the first ensureZkManagerStarted call really starts the client; volatile so
   * the flag set by one thread is seen by others.
   */
  private volatile boolean isZkManagerClosed = true;

  /**
   * Starts the client only long enough to create the znodes; the finally closes it even when
   * creation fails, so a failed init leaves no open connection.
   */
  @Override
  public void init(Configuration configuration, CommonNodeLabelsManager mgr) throws Exception {
    this.conf = configuration;
    this.mgr = mgr;
    this.zkManager = new ZKCuratorManager(this.conf);
    try {
      ensureZkManagerStarted();
      checkAndCreateZkNode();
    } finally {
      ensureZkManagerClosed();
    }
  }

  private void checkAndCreateZkNode() throws Exception {
    List<ACL> zKAcls = ZKCuratorManager.getZKAcls(conf);

    // With the default parent, the label mirror is a child named nodelabel.mirror under
    // /rmstore/nodelabels, and the mapping is a sibling named node2label.mirror.
    String zkParentPath = conf.get(ZK_PARENT_PATH_KEY, ZK_PARENT_PATH_DEFAULT);
    nodelabelPath =
        ZKCuratorManager.getNodePath(zkParentPath, NODELABEL_MIRROR_FILENAME);

    if (!this.zkManager.exists(this.nodelabelPath)) {
      this.zkManager.createRootDirRecursively(nodelabelPath, zKAcls);
    }

    // Otherwise node2labelPath stays null, which writeNewMirror and recoverInt take as the signal
    // to skip the mapping entirely.
    if (mgr.isCentralizedConfiguration()) {
      this.node2labelPath =
          ZKCuratorManager.getNodePath(zkParentPath, NODE_TO_LABEL_FILENAME);
      if (!this.zkManager.exists(this.node2labelPath)) {
        this.zkManager.createRootDirRecursively(node2labelPath, zKAcls);
      }
    }
  }

  private void ensureZkManagerStarted() throws IOException {
    if (isZkManagerClosed) {
      zkManager.start();
      isZkManagerClosed = false;
    }
  }

  private void ensureZkManagerClosed() {
    if (!isZkManagerClosed) {
      zkManager.close();
      isZkManagerClosed = true;
    }
  }

  /**
   * Serializes the manager's whole current state, not a delta, under the manager's read lock so
   * labels and mapping come from one consistent view.
   */
  @SuppressFBWarnings("UL_UNRELEASED_LOCK_EXCEPTION_PATH")
  private void writeNewMirror() throws IOException {
    LOG.info("Save node labels.");

    ReentrantReadWriteLock.ReadLock readLock = mgr.readLock;
    try {
      readLock.lock();
      ensureZkManagerStarted();

      // Write cluster node labels
      List<NodeLabel> nodeLabels = mgr.getClusterNodeLabels();
      LOG.debug("Cluster Node Labels: {}", nodeLabels);
      AddToClusterNodeLabelsRequestPBImpl r =
          (AddToClusterNodeLabelsRequestPBImpl) AddToClusterNodeLabelsRequest
              .newInstance(nodeLabels);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      r.getProto().writeDelimitedTo(os);
      // Version -1 tells ZooKeeper to overwrite regardless of the znode's current version.
      this.zkManager.setData(nodelabelPath, os.toByteArray(), -1);

      // Write node to labels mappings
      if (node2labelPath != null) {
        Map<NodeId, Set<String>> node2Labels = mgr.getNodeLabels();
        LOG.debug("Cluster Node-Labels Mapping: {}", node2Labels);
        ReplaceLabelsOnNodeRequestPBImpl r2 =
            (ReplaceLabelsOnNodeRequestPBImpl) ReplaceLabelsOnNodeRequest
                .newInstance(node2Labels);
        // Reset is needed so the mapping payload does not carry the label bytes in front of it.
        os.reset();
        r2.getProto().writeDelimitedTo(os);
        this.zkManager.setData(node2labelPath, os.toByteArray(), -1);
      }
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      // The client is closed before the lock is released, so each call leaves the client closed as
      // it found it.
      ensureZkManagerClosed();
      readLock.unlock();
    }
  }

  /**
   * This and the next two update methods ignore their arguments and rewrite the full mirror from
   * the manager's state.
   */
  @Override
  public void updateNodeToLabelsMappings(Map<NodeId, Set<String>> nodeToLabels)
      throws IOException {
    writeNewMirror();
  }

  @Override
  public void storeNewClusterNodeLabels(List<NodeLabel> labels)
      throws IOException {
    writeNewMirror();
  }

  @Override
  public void removeClusterNodeLabels(Collection<String> labelNames)
      throws IOException {
    writeNewMirror();
  }

  /**
   * Returns null for absent or zero-length data, so callers treat an empty znode as "nothing
   * stored"; Curator failures are wrapped as IOException.
   */
  private ByteArrayInputStream getDataInputStream(String path)
      throws IOException {
    try {
      byte[] data = this.zkManager.getData(path);
      if (data == null || data.length == 0) {
        return null;
      }
      return new ByteArrayInputStream(data);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public void recover() throws IOException, YarnException {
    LOG.info("Recover node labels.");

    // When recovery migrates from the file system, writeNewMirror runs inside this window: its
    // start is a no-op and it closes the client itself, so the finally here does nothing.
    try {
      ensureZkManagerStarted();
      recoverInt();
    } finally {
      ensureZkManagerClosed();
    }
  }

  private void recoverInt() throws IOException, YarnException {
    // The label znode decides the source. If it has data, everything is read from ZooKeeper; if it
    // is empty, the file-system store is used.
    ByteArrayInputStream is = getDataInputStream(nodelabelPath);
    if (is != null) {
      AddToClusterNodeLabelsRequestPBImpl r =
          new AddToClusterNodeLabelsRequestPBImpl(
              YarnServerResourceManagerServiceProtos
                  .AddToClusterNodeLabelsRequestProto.parseDelimitedFrom(is));
      mgr.addToCluserNodeLabels(r.getNodeLabels());
    } else {
      // No mirror in ZK yet, fall back to the file system store.
      recoverFromHdfs();
      // The migration already wrote the mapping mirror, so there is nothing more to read here.
      return;
    }

    if (node2labelPath == null) {
      return;
    }

    is = getDataInputStream(node2labelPath);
    if (is != null) {
      ReplaceLabelsOnNodeRequestPBImpl t =
          new ReplaceLabelsOnNodeRequestPBImpl(
              YarnServerResourceManagerServiceProtos
                  .ReplaceLabelsOnNodeRequestProto.parseDelimitedFrom(is));
      mgr.replaceLabelsOnNode(t.getNodeToLabels());
    }
  }

  /**
   * The migration runs only when an edit log exists. It backs up the log and the mirror, replays
   * them into the manager, and writes the result to ZooKeeper.
   */
  private void recoverFromHdfs() throws IOException, YarnException {
    FileSystemNodeLabelsStore fsStore = new FileSystemNodeLabelsStore();
    try {
      fsStore.init(conf, mgr);
    } catch (Exception e) {
      throw new IOException(e);
    }

    Path editLogPath =
        new Path(fsStore.getFsWorkingPath(), FileSystemNodeLabelsStore.EDITLOG_FILENAME);
    Path mirrorPath =
        new Path(fsStore.getFsWorkingPath(), FileSystemNodeLabelsStore.MIRROR_FILENAME);

    try {
      if (fsStore.getFs().exists(editLogPath)) {
        // Back up the edit log and mirror before recovering
        copyFile(fsStore.getFs(), editLogPath);
        copyFile(fsStore.getFs(), mirrorPath);
        LOG.info("Recover node labels from HDFS.");

        fsStore.recover();
        writeNewMirror();
        // The log is deleted only after the ZooKeeper write succeeds, so the next recovery reads
        // ZooKeeper instead of migrating again.
        fsStore.getFs().delete(editLogPath, false);
      }
    } finally {
      // Runs even when backup or replay throws, so the temporary store's file system handle is
      // always released.
      fsStore.close();
    }
  }

  /**
   * Does nothing when the file is missing, since a mirror may not exist yet. Otherwise it writes a
   * sibling copy, so a file named x becomes x.bak, replacing any earlier backup.
   */
  private static void copyFile(FileSystem fs, Path file) throws IOException {
    if (!fs.exists(file)) {
      return;
    }

    Path newFile = new Path(file.toString() + BACKUP_FILE_SUFFIX);
    FSDataInputStream inputStream = null;
    FSDataOutputStream outputStream = null;

    try {
      inputStream = fs.open(file);
      outputStream = fs.create(newFile);
      IOUtils.copy(inputStream, outputStream);
    } finally {
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(outputStream);
    }
  }

  /**
   * Safe to call repeatedly: it closes the client only if an operation left it open.
   */
  @Override
  public void close() throws IOException {
    ensureZkManagerClosed();
  }
}
