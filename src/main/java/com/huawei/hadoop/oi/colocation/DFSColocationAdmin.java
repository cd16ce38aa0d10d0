/*
 * Provides a command-line tool and a Java API for creating, deleting, querying and listing
 * colocation groups, which map locator IDs to datanodes and are stored through
 * ZKColocationMetaStore. run hands the first argument to runCmd, which picks a handler; each
 * handler checks its argument count and then calls a public API method. The API methods open a
 * DFSClient and the metastore only when first needed, keep both in instance fields for later
 * calls, and release them in close. To create a group, the code first gets a live datanode list,
 * from an active namenode when HA is enabled or else from the internal nameservice URIs, and
 * passes it to the metastore. To query a group, it turns the stored address strings back into
 * DatanodeInfo objects.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.CommonConfigurationKeys;
import org.apache.hadoop.ha.HAServiceProtocol;
import org.apache.hadoop.ha.HAServiceProtocol.HAServiceState;
import org.apache.hadoop.ha.HAServiceTarget;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.DatanodeReportType;
import org.apache.hadoop.hdfs.tools.DFSHAAdmin;
import org.apache.hadoop.hdfs.tools.NNHAServiceTarget;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.annotations.VisibleForTesting;
import org.spark_project.guava.collect.ImmutableMap;

@InterfaceAudience.Public
public class DFSColocationAdmin extends Configured implements Tool, Closeable {

  private static final Logger LOG =
      LoggerFactory.getLogger(DFSColocationAdmin.class);
  
  /**
   * Column heading for printLocatorGroups; its length, 7, is also the minimum width of the
   * group-name column.
   */
  private static final String GROUP_ID = "GroupId";
  private static final String CREATION_TIME = "CreationTime";

  /**
   * Argument counts include the command itself: -deleteGroup and -queryGroup take one value, and
   * -createGroup takes two flag/value pairs.
   */
  private static final int ARGS_LEN_2 = 2;
  private static final int ARGS_LEN_5 = 5;

  /**
   * Argument syntax and help text for each command. Guava's ImmutableMap keeps insertion order, so
   * printUsage lists the commands in this order. printHelp rejects any key that is not in this
   * map.
   */
  private static final Map<String, UsageInfo> USAGE =
      ImmutableMap.<String, UsageInfo>builder()
      .put("-createGroup", new UsageInfo("-groupId <groupID>"
          + " -locatorIds <comma separated locatorIDs> or -file <path of the file contains all of locatorIDs>",
          "DA sets to create with the given groupID and locatorIds or fileName\n"))
      .put("-deleteGroup", new UsageInfo("<groupID>",
          "Delete the colocation group table"))
      .put("-queryGroup", new UsageInfo("<groupID>",
          "Query the locator-->datanodes table for the group"))
      .put("-listGroups", new UsageInfo("", "Lists all colocation groups"))
      .put("-setAcl",
          new UsageInfo("",
              "Set ACL for the parent znode of colocation admin."
                  + " To clear the ACL pass empty value."))
      .put("-help", new UsageInfo("<command>",
          "Displays help on the specified command"))
      .build();

  /**
   * Both streams are bound when the instance is built, so later calls to System.setOut or
   * System.setErr do not redirect them.
   */
  private final PrintStream errOut = System.err;
  private final PrintStream out = System.out;

  /**
   * Stays null until connectDFSClient runs, so getDfsClient returns null before any method that
   * needs the client has been called.
   */
  private DFSClient dfsClient;

  /**
   * Created by connectZKMetastore on first use, shared by every later call on this instance, and
   * closed in close.
   */
  private ZKColocationMetaStore zkColocMetaStore;

  static {
    // Registers the HDFS default and site resources before any configuration is built.
    HdfsConfiguration.init();
  }

  /** Construct a DFSColocationAdmin from the given configuration */
  public DFSColocationAdmin(Configuration conf) throws IOException {
    // A null conf is passed on as null, so getConf returns null afterwards. Otherwise the HA
    // security settings are added so the HA status RPCs in getDatanodeInfo use them.
    Configuration newConf = null;
    if (conf != null) {
      newConf = DFSHAAdmin.addSecurityConfiguration(conf);
    }
    setConf(newConf);
  }

  /**
   * Construct using the default constructor
   */
  public DFSColocationAdmin() throws IOException {
    this(new HdfsConfiguration());
  }

  /**
   * Command line entry point.
   * 
   * @param args
   *          Command line arguments
   * @throws Exception
   *           in case of errors
   */
  @InterfaceAudience.Private
  public static void main(String[] args) throws Exception {
    int res;
    // try-with-resources closes the admin, and with it the DFS client and metastore, before the
    // JVM can exit.
    try (DFSColocationAdmin admin = new DFSColocationAdmin()) {
      res = ToolRunner.run(admin, args);
    }
    // With -Dskip.exit=true the method returns without calling System.exit, so the calling JVM
    // keeps running and the exit code is dropped.
    String skipExit = System.getProperty("skip.exit", "false");
    if (StringUtils.equalsIgnoreCase(skipExit, "true")) {
      return;
    }
    System.exit(res);
  }

  @Override
  public void close() {
    try {
      // A failure to close the metastore is logged at debug level and swallowed, so the DFS client
      // below is still cleaned up.
      if (zkColocMetaStore != null) {
        zkColocMetaStore.close();
      }
    } catch (IOException e) {
      LOG.debug("Ignore exception when closing the metastore", e);
    }
    IOUtils.cleanupWithLogger(LOG, dfsClient);
  }

  private void connectZKMetastore() throws IOException {
    // Repeated calls reuse the first metastore instead of opening another connection.
    if (zkColocMetaStore == null) {
      zkColocMetaStore = new ZKColocationMetaStore(getConf());
    }
  }

  /**
   * Command-line entry point, sub classes can override this method for their
   * own command processing.
   *
   * @param argv
   *          Command line arguments
   * @return exitcode for the operation.
   * @throws Exception
   */
  @Override
  @InterfaceAudience.Private
  public int run(String[] argv) throws Exception {
    // HadoopIllegalArgumentException extends IllegalArgumentException, so usage errors become exit
    // code -1 with an "Illegal argument" message. KeeperException and InterruptedException are not
    // caught here and go up to ToolRunner.
    try {
      return runCmd(argv);
    } catch (IllegalArgumentException iae) {
      errOut.println("Illegal argument: " + iae.getLocalizedMessage());
      return -1;
    } catch (IOException ioe) {
      errOut.println("Operation failed: " + ioe.getLocalizedMessage());
      LOG.debug("Operation failed", ioe);
      return -1;
    }
  }

  private int createGroup(String[] args) throws IOException {
    // Expected form: -createGroup -groupId g1 -locatorIds l1,l2, or -file path in place of
    // -locatorIds. Five tokens means exactly two flag/value pairs.
    if (args.length != ARGS_LEN_5) {
      errOut.println("Invalid number of arguments for " + args[0]);
      return -1;
    }
    String groupId = null;
    Map<String, List<DatanodeInfo>> table = null;
    // Each flag consumes the token after it through ++i. The group is created as soon as the
    // locator flag is reached, so -groupId must come first; otherwise validate rejects the
    // still-null group ID.
    for (int i = 1; i < args.length; i++) {
      if ("-groupId".equals(args[i])) {
        groupId = args[++i];
      } else if ("-locatorIds".equals(args[i])) {
        String locatorStr = args[++i];
        // "l1,l2" splits into [l1, l2] on the locator separator, and createColocationGroup removes
        // duplicates later when it copies the list into a HashSet.
        String[] locatorsArray = StringUtils.split(locatorStr, ColocationConstants.LOCATOR_ID_SEPARATOR);
        List<String> locators = Arrays.asList(locatorsArray);
        table = createColocationGroup(groupId, locators);
      } else if ("-file".equals(args[i])) {
        table = createColocationGroup(groupId, args[++i]);
      } else {
        // Any other token ends the command, and run reports it as an illegal argument.
        throw new HadoopIllegalArgumentException("Unwanted arguments");
      }
    }
    out.println("Group '" + groupId + "' created successfully.");
    // The returned mapping is printed only when a locator flag actually created the group.
    if (table != null) {
      printLocatorGroup(groupId, table);
    }
    return 0;
  }

  private int deleteGroup(String[] args) throws IOException {
    if (args.length != ARGS_LEN_2) {
      errOut.println("Invalid number of arguments for " + args[0]);
      return -1;
    }
    String groupId = args[1];
    deleteColocationGroup(groupId);
    return 0;
  }

  private int queryGroup(String[] args) throws IOException {
    if (args.length != ARGS_LEN_2) {
      errOut.println("Invalid number of arguments for " + args[0]);
      return -1;
    }
    String groupId = args[1];
    // Prints the stored address strings as they are, without resolving them against the live
    // datanode report.
    Map<String, List<String>> table = getColocationGroupTable(groupId);
    printLocatorGroupTable(groupId, table);
    return 0;
  }

  private int listGroups(String[] args) throws IOException {
    if (args.length != 1) {
      errOut.println("Invalid number of arguments for " + args[0]);
      return -1;
    }
    Map<String, Long> groups = getAllLocatorGroups();
    printLocatorGroups(groups);
    return 0;
  }

  private int setAcl(String[] args) throws IOException, KeeperException,
      InterruptedException {
    // Takes at most one value. With no value, null is passed, which clears the ACL.
    if (args.length > ARGS_LEN_2) {
      errOut.println("Invalid number of arguments for " + args[0]);
      return -1;
    }
    if (args.length == 1) {
      setParentZnodeAcls(null);
      out.println("Cleared ACL for colocation parent znode.");
    } else {
      setParentZnodeAcls(args[1]);
      out.println("Successfuly set ACL for colocation parent znode.");
    }
    return 0;
  }

  private int runCmd(String[] args) throws IOException, KeeperException,
      InterruptedException {
    // With no arguments, the usage text goes to stderr and the exit code is -1.
    if (args.length < 1) {
      printUsage(errOut);
      return -1;
    }

    String cmd = args[0];
    if (!StringUtils.startsWith(cmd, "-")) {
      errOut.println("Bad command '" + cmd
          + "': expected command starting with '-'");
      printUsage(errOut);
      return -1;
    }

    int exitCode = 0;
    if ("-createGroup".equals(cmd)) {
      exitCode = createGroup(args);
    } else if ("-deleteGroup".equals(cmd)) {
      exitCode = deleteGroup(args);
    } else if ("-queryGroup".equals(cmd)) {
      exitCode = queryGroup(args);
    } else if ("-listGroups".equals(cmd)) {
      exitCode = listGroups(args);
    } else if ("-setAcl".equals(cmd)) {
      exitCode = setAcl(args);
    } else if ("-help".equals(cmd)) {
      // -help alone prints the full usage to stdout; -help <command> prints that command's entry,
      // and printHelp throws if the command is unknown.
      if (args.length == 1) {
        printUsage(out);
      } else if (args.length == 2) {
        String command = args[1];
        printHelp(command);
      }
    } else {
      throw new HadoopIllegalArgumentException("unknown command: " + cmd);
    }
    return exitCode;
  }

  /**
   * Create DA set with the given groupID and Locator IDs and return the mapping
   * of locatorID to Datanodes
   *
   * @param groupId
   *          GroupID of the group
   * @param file
   *          File name containing with the locatorIDs
   * @throws IOException
   */
  public Map<String, List<DatanodeInfo>> createColocationGroup(String groupId,
      String file) throws IOException {
    // The file is read as UTF-8. Each non-blank line is split on the locator separator and
    // collected into a Set, so "a,b" followed by "b,c" gives {a, b, c}, and the order of IDs is
    // lost.
    BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    Set<String> locators = new HashSet<>();
    try {
      for (String line = reader.readLine(); line != null;
          line = reader.readLine()) {
        if (StringUtils.isNotBlank(line)) {
          locators.addAll(Arrays.asList(StringUtils.split(line, ColocationConstants.LOCATOR_ID_SEPARATOR)));
        }
      }
    } finally {
      // The reader is closed in finally, so a read error does not leave the file handle open.
      IOUtils.closeStream(reader);
    }
    // The error is also thrown when the file has only blank lines, because those lines add nothing
    // to the set.
    if (locators.isEmpty()) {
      throw new IOException("can't create group as the file is empty.");
    }
    return createColocationGroup(groupId, new ArrayList<>(locators));
  }

  /**
   * Create DA set with the given groupID and Locator IDs and return the mapping
   * of locatorID to Datanodes
   *
   * @param groupID
   *          GroupID of the group
   * @param locatorIds
   *          locator IDs
   * @throws IOException
   */
  public Map<String, List<DatanodeInfo>> createColocationGroup(String groupID,
      List<String> locatorIds) throws IOException {
    validate(groupID, "groupId cannot be null or empty to create group");
    // An empty list is rejected here, before any namenode or metastore call is made.
    if (locatorIds == null || locatorIds.isEmpty()) {
      throw new HadoopIllegalArgumentException(
          "locatorIds cannot be null or empty to create group");
    }
    String err =
        "No Active Namenode, so failing the colocation group:" + " " + groupID
            + " creation!";
    // In an HA setup this asks each namenode for the live list and uses only an active one; it
    // throws if none is active. If nothing comes back, for example in a non-HA setup, the
    // internal nameservice URIs are queried instead, up to the first that answers with live nodes.
    DatanodeInfo[] datanodes = getDatanodes(err, DatanodeReportType.LIVE);
    if (datanodes == null || datanodes.length <= 0) {
      Collection<URI> connectNNClient = connectNNClient();
      for (URI nameNodeUri : connectNNClient) {
        datanodes = getDatanodeInfo(nameNodeUri, DatanodeReportType.LIVE);
        if (datanodes != null && datanodes.length > 0) {
          break;
        }
      }
    }
    // An empty array passes this check and goes to the metastore as it is; only a null result
    // fails.
    if (datanodes == null) {
      throw new IOException("Got null from NN instead of DN list");
    }
    connectDFSClient();
    // The client's default replication factor goes to the metastore together with the live
    // datanodes.
    short defaultReplication = dfsClient.getConf().getDefaultReplication();
    connectZKMetastore();
    return zkColocMetaStore.createColocationGroup(groupID,
        new HashSet<>(locatorIds), defaultReplication, datanodes);
  }

  /**
   * Walks the nameservices and stops at the first one that returns a non-empty report. Only
   * HA-enabled nameservices are queried, so with no HA the result stays null. activeNN is used
   * only as an "any active seen" flag: if HA was found but no namenode answered as active with a
   * report, this throws msg.
   */
  @VisibleForTesting
  DatanodeInfo[] getDatanodes(String msg, DatanodeReportType dntype)
      throws IOException {
    DatanodeInfo[] datanodes = null;
    // Filled by getDatanodeInfo with one entry for each active namenode whose report succeeded.
    List<HAServiceState> activeNN = new ArrayList<>(1);
    boolean isHa = false;
    Collection<String> nsIds = DFSUtilClient.getNameServiceIds(getConf());
    for (String nsId : nsIds) {
      if (HAUtil.isHAEnabled(getConf(), nsId)) {
        isHa = true;
        Collection<String> nnIds =
            DFSUtilClient.getNameNodeIds(getConf(), nsId);
        datanodes = askDatanodeDetailsToEachNN(nsId, nnIds, activeNN, dntype);
      }
      // The report of a later HA nameservice overwrites an empty one from an earlier nameservice.
      if (datanodes != null && datanodes.length > 0) {
        break;
      }
    }
    if (isHa && activeNN.size() == 0) {
      LOG.error(msg);
      throw new IOException(msg);
    }
    return datanodes;
  }

  /**
   * Returns the first non-empty report from the namenodes of nsId, or an empty array. An active
   * namenode that reports no datanodes still adds to activeNN.
   */
  private DatanodeInfo[] askDatanodeDetailsToEachNN(String nsId,
      Collection<String> nnIds, List<HAServiceState> activeNN,
      DatanodeReportType dntype) {
    DatanodeInfo[] datanodes;
    // Get the active namenode in the namespace
    for (Iterator<String> iterator = nnIds.iterator(); iterator.hasNext();) {
      String eachnnId = iterator.next();
      HAServiceTarget haService =
              new NNHAServiceTarget(getConf(), nsId, eachnnId);
      datanodes = getDatanodeInfo(nsId, haService, activeNN, dntype);
      if (datanodes == null || datanodes.length <= 0) {
        continue;
      }
      return datanodes;
    }
    return new DatanodeInfo[0];
  }

  /**
   * Checks the HA state with the failover-controller CLI timeout. A namenode that is not active
   * gives an empty array and leaves activeNN unchanged. A URI or RPC failure is logged and gives
   * null, which callers treat as "no report".
   */
  @VisibleForTesting
  DatanodeInfo[] getDatanodeInfo(String nsId, HAServiceTarget haService,
      List<HAServiceState> activeNN, DatanodeReportType dntype) {
    DatanodeInfo[] dns = null;
    try {
      int rpcTimeoutForChecks = getConf().getInt(
          CommonConfigurationKeys.HA_FC_CLI_CHECK_TIMEOUT_KEY,
          CommonConfigurationKeys.HA_FC_CLI_CHECK_TIMEOUT_DEFAULT);
      HAServiceProtocol proxy = haService.getProxy(getConf(),
          rpcTimeoutForChecks);
      if (proxy.getServiceStatus().getState() != HAServiceState.ACTIVE) {
        return new DatanodeInfo[0];
      }
      URI nameNodeUri = new URI(HdfsConstants.HDFS_URI_SCHEME + "://" + nsId);
      dns = getDatanodeInfo(nameNodeUri, dntype);
      // Recorded only after the report call returns, so an active namenode whose report throws
      // does not count as active.
      activeNN.add(HAServiceState.ACTIVE);
    } catch (URISyntaxException e) {
      LOG.error(
          "Exception when finding the active NN, nameserviceId :" + nsId, e);
    } catch (IOException e) {
      String msg = "Unable to get service state for " + haService;
      LOG.error(msg + ": " + e.getLocalizedMessage());
    }
    return dns;
  }

  private DatanodeInfo[] getDatanodeInfo(URI nameNodeUri,
      DatanodeReportType dntype) throws IOException {
    // A new proxy is built for each call and stopped in finally, so the RPC connection is released
    // even when the report call throws.
    ClientProtocol client = NameNodeProxies
        .createProxy(getConf(), nameNodeUri, ClientProtocol.class).getProxy();
    try {
      return client.getDatanodeReport(dntype);
    } finally {
      RPC.stopProxy(client);
    }
  }

  /**
   * Delete the colocation group metadata from the metastore.
   *
   * @param groupID
   *          Group ID
   * @throws IOException
   */
  public void deleteColocationGroup(String groupID) throws IOException {
    validate(groupID, "groupId cannot be null or empty to delete " +
        "ColocationGroup");
    connectZKMetastore();
    zkColocMetaStore.deleteColocationGroup(groupID);
  }

  /**
   * Get all the locator group Map containing the creation timestamp.
   *
   * @return Map containing the group name and the Creation time.
   * @throws IOException
   */
  @InterfaceAudience.Private
  public Map<String, Long> getAllLocatorGroups() throws IOException {
    connectDFSClient();
    connectZKMetastore();
    // Maps each group name to its creation time in epoch milliseconds, the value
    // printLocatorGroups passes to new Date.
    return zkColocMetaStore.getAllLocatorGroups();
  }

  /**
   * List the colocation group names.
   *
   * @return list of Group names.
   * @throws IOException
   */
  public List<String> listColocationGroups() throws IOException {
    Map<String, Long> groupsWithCreateTime = getAllLocatorGroups();
    // The names are ordered by a GroupComparator built from the creation-time map.
    return getSortedGroups(groupsWithCreateTime);
  }

  /**
   * Return the mapping of locatorId to datanodes for the given group.
   *
   * @param groupID
   *          Group ID
   * @return Mapping of LocatorIds to DataNode
   * @throws IOException
   */
  public Map<String, List<String>> getColocationGroupTable(String groupID)
      throws IOException {
    validate(groupID, "groupId cannot be null or empty to query "
        + "ColocationGroupTable");
    connectDFSClient();
    connectZKMetastore();
    // Values are the stored datanode address strings for each locator, not DatanodeInfo objects.
    return zkColocMetaStore.getGroupInfo(groupID);
  }

  private void setParentZnodeAcls(String aclsStr) throws IOException,
      KeeperException, InterruptedException {
    connectZKMetastore();
    // A null string is the clear-ACL case used by the -setAcl command with no value.
    zkColocMetaStore.setAcl(aclsStr);
  }

  /**
   * Return the mapping of locatorId to datanodes for the given group.
   *
   * @param groupID
   *          Group ID
   * @return Mapping of LocatorIds to DataNode
   * @throws IOException
   */
  public Map<String, List<DatanodeInfo>> queryColocationGroupTable(
      String groupID) throws IOException {
    validate(groupID, "groupId cannot be null or empty to query "
        + "ColocationGroupTable");
    connectDFSClient();
    connectZKMetastore();
    // Uses the ALL report so datanodes that are not live can still be matched. Stored addresses
    // with no matching node are left out, so a locator's list can be shorter than what is stored.
    DatanodeInfo[] allDns = dfsClient.datanodeReport(DatanodeReportType.ALL);
    Map<String, List<String>> groupInfo = zkColocMetaStore.getGroupInfo(
        groupID);
    Map<String, List<DatanodeInfo>> locatorVsDns =
        new HashMap<>(groupInfo.size());
    for (Entry<String, List<String>> entrySet : groupInfo.entrySet()) {
      List<String> locatorDnSet = entrySet.getValue();
      List<DatanodeInfo> datanodes = getDatanodes(allDns, locatorDnSet);
      locatorVsDns.put(entrySet.getKey(), datanodes);
    }
    return locatorVsDns;
  }

  /**
   * Get the nodes for the given locator in the colocation group.
   *
   * @param groupId
   *          Group ID
   * @param locatorId
   *          Locator Id
   * @return {@link List<DatanodeInfo>}
   * @throws IOException
   */
  public List<DatanodeInfo> getNodesForLocator(String groupId, String locatorId)
      throws IOException {
    validate(groupId, "groupId cannot be null or empty to get group details");
    validate(locatorId,
        "locatorId cannot be null or empty to get group details");
    connectDFSClient();
    String err =
        "No Active Namenode, so failed to get the nodes for the colocation "
            + "group:" + " " + groupId + " locator: " + locatorId;
    // Tries an active HA namenode first, and this throws if HA is on but none is active. The DFS
    // client's report is the fallback when this gives nothing, as in a non-HA setup.
    DatanodeInfo[] allDns = getDatanodes(err, DatanodeReportType.ALL);
    if (allDns == null || allDns.length <= 0) {
      allDns = dfsClient.datanodeReport(DatanodeReportType.ALL);
    }
    connectZKMetastore();
    List<String> locatorDnSet = zkColocMetaStore.getNodesForLocator(groupId,
        locatorId);
    // A locator the metastore does not know gives an empty list rather than null.
    if (locatorDnSet == null) {
      return new ArrayList<>(1);
    }
    return getDatanodes(allDns, locatorDnSet);
  }

  private void validate(String groupId, String msg) {
    // Null, empty and whitespace-only values are all rejected with the given message.
    if (StringUtils.isBlank(groupId)) {
      throw new HadoopIllegalArgumentException(msg);
    }
  }

  /**
   * For each stored address, in order, takes the first datanode whose host:transfer-port string
   * matches while ignoring case; for example, "dn1:9866" matches a node at host DN1 with transfer
   * port 9866. Addresses with no match are skipped, and the time taken grows with stored addresses
   * times datanodes.
   */
  @VisibleForTesting
  List<DatanodeInfo> getDatanodes(DatanodeInfo[] allDns,
      List<String> locatorDnSet) {
    List<DatanodeInfo> locatorVsDn = new ArrayList<>();
    for (String lDn : locatorDnSet) {
      for (DatanodeInfo datanodeInfo : allDns) {
        if (datanodeInfo.getXferAddrWithHostname().equalsIgnoreCase(lDn)) {
          locatorVsDn.add(datanodeInfo);
          break;
        }
      }
    }
    return locatorVsDn;
  }

  private void connectDFSClient() throws IOException {
    if (dfsClient == null) {
      // The namenode address is taken from the configuration's default file system.
      dfsClient = new DFSClient(DFSUtilClient.getNNAddress(getConf()),
          getConf());
    }
  }

  private Collection<URI> connectNNClient() {
    // Internal nameservice RPC URIs, queried one by one as the fallback when the HA lookup returns
    // nothing.
    return DFSUtil.getInternalNsRpcUris(getConf());
  }

  /**
   * get the DFS Client.
   *
   * @return DFSClient
   */
  public DFSClient getDfsClient() {
    return dfsClient;
  }

  /**
   * Print out command line usage information for the colocation admin
   *
   * @param errlocalOut
   *          Where to send output
   *
   */
  @VisibleForTesting
  void printUsage(PrintStream errlocalOut) {
    // Prints one "[cmd args]" line per USAGE entry, followed by the generic Hadoop tool options.
    errlocalOut.println(getUsageString());
    for (Entry<String, UsageInfo> e : USAGE.entrySet()) {
      String cmd = e.getKey();
      UsageInfo usage = e.getValue();
      errlocalOut.println("    [" + cmd + ' ' + usage.args + ']');
    }
    errlocalOut.println();
    ToolRunner.printGenericCommandUsage(errlocalOut);
  }

  private String getUsageString() {
    return "Usage: hdfs colocationadmin";
  }

  /**
   * Get the group names sorted based on the group creation timestamp.
   *
   * @param groupsWithCreateTime
   *          group map
   * @return list of group names
   */
  private List<String> getSortedGroups(Map<String, Long> groupsWithCreateTime) {
    // Sorts a copy of the keys, so the caller's map is not changed.
    List<String> groups = new ArrayList<>(groupsWithCreateTime.keySet());
    Comparator<String> c = new GroupComparator(groupsWithCreateTime);
    Collections.sort(groups, c);
    return groups;
  }

  @VisibleForTesting
  void printLocatorGroup(String groupId, Map<String, List<DatanodeInfo>> group) {
    Set<Entry<String, List<DatanodeInfo>>> entrySet = group.entrySet();
    if (entrySet.size() == 0) {
      out.println("DA table for group '" + groupId + "' doesn't exists!");
      return;
    }
    String msg = getDAOutputMessage(groupId);
    out.println(msg);
    for (Entry<String, List<DatanodeInfo>> entry : entrySet) {
      StringBuilder sb = new StringBuilder();
      sb.append(entry.getKey());
      sb.append("-->");
      for(Iterator<DatanodeInfo> nodeIterator = entry.getValue().iterator();
          nodeIterator.hasNext();) {
        DatanodeInfo datanodeInfo = nodeIterator.next();
        sb.append(datanodeInfo.getXferAddrWithHostname());
        if (nodeIterator.hasNext()) {
          sb.append(ColocationConstants.COMMA_SEPARATOR);
        }
      }
      out.println(sb.toString());
    }
  }

  @VisibleForTesting
  void printLocatorGroupTable(String groupId,
      Map<String, List<String>> group) {
    Set<Entry<String, List<String>>> entrySet = group.entrySet();
    if (entrySet.size() == 0) {
      out.println("DA table for group '" + groupId + "' doesn't exist!");
      return;
    }
    String msg = getDAOutputMessage(groupId);
    out.println(msg);
    for (Entry<String, List<String>> entry : entrySet) {
      StringBuilder sb = new StringBuilder();
      sb.append(entry.getKey());
      sb.append("-->");
      for(Iterator<String> nodeIterator = entry.getValue().iterator();
          nodeIterator.hasNext();) {
        String datanodeInfo = nodeIterator.next();
        sb.append(datanodeInfo);
        if (nodeIterator.hasNext()) {
          sb.append(ColocationConstants.COMMA_SEPARATOR);
        }
      }
      out.println(sb.toString());
    }
  }

  /**
   * Shared header block for both table printers, ending without a trailing newline because println
   * adds it.
   */
  private String getDAOutputMessage(String groupId) {
    StringBuilder msg = new StringBuilder();
    msg.append("Following are the DA table details for group '");
    msg.append(groupId);
    msg.append("'");
    msg.append("\n");
    msg.append("-----------------------------------------------------------");
    msg.append("\n");
    msg.append("LocatorId-->DataNodes");
    msg.append("\n");
    msg.append("-----------------------------------------------------------");
    return msg.toString();
  }

  @VisibleForTesting
  void printLocatorGroups(Map<String, Long> groups) {
    // Width is the longer of "GroupId" and the longest group name, so names a and groupAlpha give
    // the right-aligned format "%10s %s".
    int maxGroupNameLen = GROUP_ID.length();
    for (String key : groups.keySet()) {
      maxGroupNameLen = Math.max(maxGroupNameLen, key.length());
    }
    StringBuilder fmt = new StringBuilder();
    fmt.append("%" + maxGroupNameLen + "s ");
    fmt.append("%s");
    String lineFormat = fmt.toString();
    // Times are formatted in the JVM's default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");
    out.println("Colocation Groups are as follows : ");
    out.println(String.format(lineFormat, GROUP_ID, CREATION_TIME));
    out.println(String.format(lineFormat, "--------", "-------------"));
    List<String> sortedGroups = getSortedGroups(groups);
    // Rows follow creation-time order from getSortedGroups, not the map's own order.
    for (String groupName : sortedGroups) {
      Long value = groups.get(groupName);
      // The stored value is epoch milliseconds, as java.util.Date expects.
      String createTime = dateFormat.format(new Date(value));
      out.println(String.format(lineFormat, groupName, createTime));
    }
  }

  /**
   * Print out help information.
   * @param command Command to print out instructions for
   */
  @VisibleForTesting
  void printHelp(String command) {
    // Throws for any command not in USAGE, including names given without the leading dash.
    UsageInfo usageInfo = USAGE.get(command);
    if (usageInfo == null) {
      throw new HadoopIllegalArgumentException(
          "Unknown command help requested : " + command);
    }
    out.println(usageInfo.help);
    out.println(getUsageString() + ' ' + command + ' ' + usageInfo.args);
  }

  /**
   * Holds the argument syntax and help text for one USAGE entry.
   */
  private static class UsageInfo {
    private final String args;
    private final String help;

    UsageInfo(String args, String help) {
      this.args = args;
      this.help = help;
    }
  }

}
