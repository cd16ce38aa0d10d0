package com.huawei.hadoop.oi.colocation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileSystemLinkResolver;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.util.Progressable;

/**
 * DFSColocationClient can connect to a Hadoop Filesystem
 * and perform file creations which involves co-location of blocks on datanodes
 */
@InterfaceAudience.Public
public class DFSColocationClient extends DistributedFileSystem {

  /**
   * Fallback used when io.file.buffer.size is not set in the configuration.
   */
  private static final int DEFAULT_IO_BUFFER = 8192;
  /**
   * A stored node entry is "host:port", so it has to split into exactly two parts.
   */
  private static final int NODES_FOR_LOCATOR_LEN = 2;

  /**
   * Stays null until initialize runs; public entry points call validateZkColocMetaStore first so
   * they fail with an IOException rather than a NullPointerException.
   */
  private ZKColocationMetaStore zkColocMetaStore;

  /**
   * Initializes the file system and the ZooKeeper colocation meta store;
   * this is a constructor replacement
   */
  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    // The parent is set up first so the configuration is in place; the metastore is built from the
    // same conf.
    super.initialize(uri, conf);
    this.zkColocMetaStore = new ZKColocationMetaStore(conf);
  }

  /**
   * Create a new Colocated file, is equal to
   * {@link DFSColocationClient#create(Path, FsPermission, boolean, int, short, long, Progressable, String, String)}
   *
   * @param f
   *          the file name to open
   * @param overwrite
   *          if a file with this name already exists, then if true, the file
   *          will be overwritten, and if false an error will be thrown.
   * @param groupId
   *          the group id to which the locator id belongs
   * @param locatorId
   *          the locator id has to be co-located with.
   * @exception IOException
   * @see #setPermission(Path, FsPermission)
   */
  public FSDataOutputStream create(Path f, boolean overwrite, String groupId, String locatorId) throws IOException {
    // Buffer size comes from io.file.buffer.size, or 8192 when unset; replication and block size
    // use the file system defaults, with no progress callback.
    return create(f, FsPermission.getDefault(), overwrite,
        getConf().getInt(
            CommonConfigurationKeysPublic.IO_FILE_BUFFER_SIZE_KEY,
            DEFAULT_IO_BUFFER),
            getDefaultReplication(),
            getDefaultBlockSize(), null, groupId, locatorId);
  }

  /**
   * Create a new Colocated file, is equal to
   * {@link DFSColocationClient#create(Path, FsPermission, boolean, int, short, long, Progressable, String, String)} }
   *
   * @param f the file name to create
   * @param permission the permission to set to the file
   * @param flags set the create flags for the writes
   * @param bufferSize buffer size for the writes
   * @param replication no of replications to be taken care while writing the file
   * @param blockSize size of the block for the blocks in this file
   * @param progress can pass progress for the writes
   * @param checksumOpt creates the checksum options
   * @param groupId
   *          the group id to which the locator id belongs
   * @param locatorId
   *          the locator id has to be co-located with.
   *
   * @return the stream which is used for file writes
   * @throws IOException
   */
  public FSDataOutputStream create(Path f, final FsPermission permission,
      final EnumSet<CreateFlag> flags,
      final int bufferSize, final short replication, final long blockSize,
      final Progressable progress, final Options.ChecksumOpt checksumOpt,
      final String groupId, final String locatorId) throws IOException {

    // Runs before statistics or ZooKeeper are touched, so an uninitialised client fails without
    // counting a write op.
    validateZkColocMetaStore();
    statistics.incrementWriteOps(1);
    Path absF = fixRelativePart(f);
    // grpId is the caller's group, or the newest group when the caller passed null; the node
    // lookup and symlink re-entry both use it.
    final String grpId = validateGroupLocator(groupId, locatorId);
    // Node lookup throws nothing on an unknown locator; an empty array just means no favored
    // nodes.
    final InetSocketAddress[] favoredNodes = createColocatedFile(grpId, locatorId);
    // resolve calls doCall on this file system and calls next when the path crosses a symlink into
    // another one.
    return getFileSystemLinkResolver(permission, flags, bufferSize, replication,
        blockSize, progress, checksumOpt, locatorId, grpId, favoredNodes)
        .resolve(this, absF);
  }

  /**
   * Builds the resolver that creates the file on the favored nodes, following
   * symlinks by calling create again with the resolved group id
   */
  @InterfaceAudience.Private
  FileSystemLinkResolver<FSDataOutputStream> getFileSystemLinkResolver(
      final FsPermission permission, final EnumSet<CreateFlag> flags,
      final int bufferSize, final short replication, final long blockSize,
      final Progressable progress, final Options.ChecksumOpt checksumOpt,
      final String locatorId, final String grpId,
      final InetSocketAddress[] favoredNodes) {
    return new FileSystemLinkResolver<FSDataOutputStream>() {
      @Override
      public FSDataOutputStream doCall(final Path p)
          throws IOException, UnresolvedLinkException {
        // createParent is true, so missing parent directories are created.
        final DFSOutputStream out = getClient().create(getPathName(p),
            permission, flags, true,
            replication, blockSize, progress, bufferSize, checksumOpt, favoredNodes);
        return new HdfsDataOutputStream(out, statistics);
      }

      @Override
      public FSDataOutputStream next(final FileSystem fs, final Path p)
          throws IOException {
        // Passing grpId instead of the caller's group means re-entry never repeats the null-group
        // lookup.
        return
            DFSColocationClient.this.create(
                p, permission,
                flags, bufferSize, replication, blockSize,
                progress, checksumOpt, grpId, locatorId);
      }
    };
  }

  /**
   * Create a new Colocated file, is equal to
   * {@link DFSColocationClient#create(Path, FsPermission, boolean, int, short, long, Progressable, String, String) }
   *
   * @param f the file name to create
   * @param permission the permission to set to the file
   * @param overwrite if a file with this name already exists, then if true,
   * the file will be overwritten, and if false an error will be thrown.
   * @param bufferSize the size of the buffer to be used.
   * @param replication required block replication for the file.
   * @param blockSize size of the block for the blocks in this file
   * @param progress can pass progress for the writes
   * @param groupId
   *          the group id to which the locator id belongs
   * @param locatorId
   *          the locator id has to be co-located with.
   *
   * @throws IOException
   * @see #setPermission(Path, FsPermission)
   */
  public FSDataOutputStream create(Path f, FsPermission permission,
      boolean overwrite, int bufferSize, short replication, long blockSize,
      Progressable progress, String groupId, String locatorId) throws IOException {
    validateZkColocMetaStore();
    // overwrite=true maps to CREATE|OVERWRITE and false to CREATE only; a null checksumOpt leaves
    // checksum options at their defaults.
    return create(f, permission, overwrite ?
            EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE) :
            EnumSet.of(CreateFlag.CREATE),
        bufferSize, replication, blockSize, progress, null, groupId, locatorId);
  }

  /**
   * @see FileSystem#close()
   */
  @Override
  public void close() throws IOException {
    // Throws if initialize never ran; in that case the parent is never closed.
    validateZkColocMetaStore();
    // The metastore is closed before the parent; its IOException is only logged, so super.close
    // still runs.
    closeMetastore();
    super.close();
  }

  /**
   * Returns the favored datanodes stored for the given locator.
   *
   * @param groupId
   * @param locatorId
   * @throws IOException
   */
  private InetSocketAddress[] createColocatedFile(String groupId,
      String locatorId) throws IOException {

    List<String> nodesForLocator = zkColocMetaStore.getNodesForLocator(groupId, locatorId);
    // No nodes recorded for the locator gives an empty array, so the file is created with no
    // favored nodes.
    if(nodesForLocator == null){
      return new InetSocketAddress[0];
    }

    InetSocketAddress[] favoredNodes = new InetSocketAddress[nodesForLocator.size()];
    int count = 0;
    for(String each : nodesForLocator){
      // Example: "dn1:9866" gives host dn1 and port 9866; entries with any other part count are
      // left out of the result, and a non-numeric port throws NumberFormatException.
      String[] split = StringUtils.split(each, ':');
      if(split != null && split.length == NODES_FOR_LOCATOR_LEN){
        favoredNodes[count++] =
            new InetSocketAddress(split[0], Integer.parseInt(split[1]));
      }
    }
    return Arrays.copyOf(favoredNodes, count);
  }

  /**
   * Validates group Id is null or valid group is sent from user and returns the
   * group id
   * @param groupId
   * @param userLocatorId
   * @throws IOException If no groups are available on zookeeper and if user passes null groups
   */
  private String validateGroupLocator(String groupId,
      String userLocatorId) throws IOException {
    String lastGroupId = groupId;
    List<String> allLocatorGroups = new ArrayList<>();
    // Both ids null is rejected before any ZooKeeper call.
    if(groupId == null && userLocatorId == null)
      throw new IOException("Locator id can not be null");

    // Only a null group triggers a ZooKeeper read; a given group is returned unchecked.
    if (groupId == null) {
      Map<String, Long> groupIds = zkColocMetaStore.getAllLocatorGroups();
      allLocatorGroups = getSortedGroups(groupIds);
    }
    if (groupId == null && allLocatorGroups.isEmpty())
      throw new IOException("Can not proceed with empty groups created");

    String errmsg;
    if(lastGroupId == null) {
      // Groups are sorted by ascending create time, so the last one is the newest; e.g. {a=100,
      // b=300} gives b.
      lastGroupId = allLocatorGroups.get(allLocatorGroups.size() - 1);
      errmsg = "Trying to create file with locator id: " + userLocatorId
          + " and with null group id. But locator info not pre populated by admin";
      if(lastGroupId == null) {
        throw new IOException(errmsg);
      }
      if (userLocatorId == null) {
        throw new IOException("Locator id can not be null");
      }
    }
    return lastGroupId;
  }

  /**
   * Returns groups sorted on createTime
   * @param groupsWithCreateTime
   */
  private List<String> getSortedGroups(Map<String, Long> groupsWithCreateTime){
    // Sorting a copy of the keys leaves the caller's map untouched.
    List<String> groups = new ArrayList<String>(groupsWithCreateTime.keySet());
    Comparator<String> comparator = new GroupComparator(groupsWithCreateTime);
    Collections.sort(groups, comparator);
    return groups;
  }

  /**
   * Close the metastore component
   */
  private void closeMetastore(){
    try {
      zkColocMetaStore.close();
    } catch (IOException e) {
      LOG.error("Failed to close the zk metastore", e);
    }
  }

  /**
   * Try to incorporate init behaviour, if not inited then throw exception
   * @throws IOException
   */
  private void validateZkColocMetaStore() throws IOException {
    if(this.zkColocMetaStore == null)
      throw new IOException("DFSColocation client is not initialised," +
          " please initialize it before use!");
  }

  /**
   * Produce the path name for the give file object
   * @param file
   */
  private String getPathName(Path file) {
    checkPath(file);
    String result = file.toUri().getPath();
    if (!DFSUtilClient.isValidName(result)) {
      throw new IllegalArgumentException("Pathname " + result + " from " +
          file + " is not a valid DFS filename.");
    }
    return result;
  }
}
