/*
 * Assigns label sets to DataNodes from a host-to-labels properties file and answers placement
 * queries with bitmaps in which each node owns one stable bit position. nodeIndexMap gives every
 * node its position. clusterBitMap marks the nodes present, labelsMap holds one bitmap per label
 * and netTopoMap holds one per network location. A scheduled task reloads the rule file, rebuilds
 * all bitmaps when the contents changed, and brings nodes that joined or left the topology in line
 * through onNodeAdd and onNodeDelete. Callers turn a label expression into a bitmap with
 * getLabelExpressionMap, narrow it with getScopeNodeMap, then count, list or randomly pick nodes;
 * expression results and rack counts are cached until a node changes or the rules reload.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.Label;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.nodelabel.LabelExpressionElem;
import org.apache.hadoop.hdfs.nodelabel.Operator;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.web.JsonUtil;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.metrics2.util.MBeans;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.collect.BiMap;
import org.spark_project.guava.collect.HashBiMap;

/**
 * Implements NodeLabelManagerMXBean, so getLabelsForDatanodes is also reachable over JMX through
 * the NodeLabelInfo bean that the constructor registers under the NameNode service.
 */
public class NodeLabelManager implements NodeLabelManagerMXBean {
  private static final Logger LOG = LoggerFactory.getLogger(NodeLabelManager.class);
  /**
   * Accepts four dot-separated parts, each a plain number or a bracketed range such as [10-20],
   * with an optional :port after the last part; for example 10.0.[1-3].5:50010 matches. Only the
   * shape is checked here, and IpPatternMatcher enforces the 0..255 bounds and min <= max.
   */
  private static final String IP_PATTERN =
      "^((\\d+|\\[\\d+\\-\\d+\\])\\.){3}(((\\d+|\\[\\d+\\-\\d+\\])$)|" +
          "((\\d+|\\[\\d+\\-\\d+\\]):\\d+$))";
  /**
   * Stands in as the cache key in rackCountMap and expressionMap when the caller passes a null
   * expression, because ConcurrentHashMap rejects null keys.
   */
  private static final String EXPRESSION_NULL = "@EXPRESSION_NULL@";
  /**
   * Static, so a manager created later in the same JVM can unregister the bean left by an earlier
   * one before registering itself.
   */
  private static ObjectName beanName;
  // key: host auto-matching expression, value: label list
  private Map<HostMatcher, List<String>> ruleMap = new HashMap<>();
  //Bidirectional map from datanode position in BitMap to datanode
  private BiMap<Integer, DatanodeInfo> nodeIndexMap = HashBiMap.create();
  /**
   * Bit i is set while the node at nodeIndexMap position i is part of the cluster. Positions are
   * never given back, so a cleared bit marks a node that has left.
   */
  private BitMap clusterBitMap = new BitMap();
  //key: label, value: has this label datanodes bitmap
  private Map<String, LabelBitMap> labelsMap = new HashMap<>();
  //key: net location, value: nodes bitmap
  private Map<String, BitMap> netTopoMap = new HashMap<>();
  /**
   * Per-node label cache filled lazily by getLabels. One entry is dropped on node add or delete,
   * and all entries are dropped when the rules reload.
   */
  private Map<DatanodeInfo, Set<String>> nodeLabelMap = new ConcurrentHashMap<>();
  /**
   * Caches countNumOfRacks results, keyed by expression string.
   */
  private Map<String, Integer> rackCountMap = new ConcurrentHashMap<>();
  /**
   * Caches getLabelExpressionMap results, keyed by expression string.
   */
  private Map<String, BitMap> expressionMap = new ConcurrentHashMap<>();
  /**
   * The write lock covers index assignment, bitmap mutation and the swap of rebuilt maps. The read
   * lock covers evaluating replica policies and reading the cluster map.
   */
  private ReadWriteLock bitMapLock = new ReentrantReadWriteLock();
  /**
   * Source of the uniform pick in chooseRandom.
   */
  private Random r = new Random();
  private Configuration conf;
  private NetworkTopology networkTopology;
  private Host2NodesMap host2datanodeMap;
  /**
   * A single thread, so two refreshes never overlap; close stops it.
   */
  private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
  //hashcode of all host2labels configures
  private int previousNodeLabelHashcode;

  /**
   * Registers the bean and loads the rules before anything is scheduled. The refresher is started
   * only when host2datanodeMap is given: it first runs after one interval (default 30000 ms) and
   * then waits that long between runs. Without host2datanodeMap, node bitmaps change only through
   * direct onNodeAdd and onNodeDelete calls.
   */
  public NodeLabelManager(Configuration conf, NetworkTopology networkTopology, Host2NodesMap host2datanodeMap)
      throws IOException {
    this.conf = conf;
    this.networkTopology = networkTopology;
    this.host2datanodeMap = host2datanodeMap;
    registerMBeans();
    loadNodeLabelsFromLabelsFile();
    if (host2datanodeMap != null) {
      // Hadoop's getTimeDuration takes either a bare number, read as milliseconds here, or a value
      // with a unit suffix.
      long autoRefreshInterval = conf.getTimeDuration(
          "dfs.nodelabel.host2labels.autorefresh.interval",
          30000L, TimeUnit.MILLISECONDS);
      executorService
          .scheduleWithFixedDelay(new LabelFileUpdater(), autoRefreshInterval, autoRefreshInterval,
              TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Runs on the scheduler thread. It reloads the rules, which rebuilds every bitmap if the file
   * changed, and then syncs membership with the topology leaves. A failed reload is only logged,
   * and the membership sync still runs.
   */
  private class LabelFileUpdater implements Runnable {
    @Override
    public void run() {
      try {
        refreshNodelabels();
      } catch (IOException e) {
        LOG.error("Failed to refresh node labels", e);
      }
      // The host calls no add or remove hook: DataNodes enter and leave the bitmaps here.
      Set<DatanodeInfo> leaves = new HashSet<>();
      // Any topology DataNode whose bit is not set, whether brand new or returning after removal,
      // goes through onNodeAdd.
      for (Node node : networkTopology.getLeaves("")) {
        if (node instanceof DatanodeInfo) {
          leaves.add((DatanodeInfo) node);
          if (!inClusterBitMap((DatanodeInfo) node)) {
            onNodeAdd((DatanodeInfo) node);
          }
        }
      }
      // Walks a snapshot of the indexed nodes. Each one that is no longer a topology leaf but
      // still has its bit set is deleted, and its position stays reserved in nodeIndexMap.
      for (DatanodeInfo dn : new ArrayList<>(nodeIndexMap.values())) {
        if (!leaves.contains(dn) && inClusterBitMap(dn)) {
          onNodeDelete(dn);
        }
      }
    }
  }

  /**
   * True only when the node has a position and that bit is still set. A deleted node keeps its
   * position but reads false here, which lets the updater add it again.
   */
  private boolean inClusterBitMap(DatanodeInfo dn) {
    try {
      bitMapLock.readLock().lock();
      Integer pos = nodeIndexMap.inverse().get(dn);
      return pos != null && clusterBitMap.get(pos) == BitMap.BIT_SET;
    } finally {
      bitMapLock.readLock().unlock();
    }
  }

  private void registerMBeans() {
    // The newest manager serves the bean: an earlier one (e.g. of an in-process format) leaves it.
    unregisterMBeans();
    beanName = MBeans.register("NameNode", "NodeLabelInfo", this);
  }

  private void unregisterMBeans() {
    if (beanName != null) {
      MBeans.unregister(beanName);
      beanName = null;
    }
  }

  /**
   * shutdownNow interrupts a refresh that is running, and the bean is removed afterwards.
   */
  public void close() {
    executorService.shutdownNow();
    unregisterMBeans();
  }

  /**
   * Load Label rule from the existing file
   */
  private boolean loadNodeLabelsFromLabelsFile() throws IOException {
    // Returns true only when the file was read and its contents differ from the last successful
    // hash. A blank path or a missing file returns false and leaves ruleMap untouched.
    LOG.debug("Try to load labels' rule from host2labels file.");

    Properties prop = new Properties();
    String labelFilePath = conf.get("dfs.nodelabel.host2labels.file");
    if (StringUtils.isBlank(labelFilePath)) {
      LOG.warn("Host2labels file path is not configured.");
      return false;
    }
    // The path is first tried as a classpath resource through the context class loader, and only
    // then as a file on disk.
    InputStream fis = Thread.currentThread().getContextClassLoader().getResourceAsStream(labelFilePath);
    if (fis == null) {
      File labelFile = new File(labelFilePath);
      if (!labelFile.isFile()) {
        LOG.warn("Host2labels file ({}) does not exist.", labelFilePath);
        return false;
      }
      fis = new FileInputStream(labelFile);
    }
    try {
      prop.load(fis);
    } catch (IOException e) {
      throw new IOException("Error loading host2labels file at " + labelFilePath, e);
    } finally {
      IOUtils.closeStream(fis);
    }
    // Change detection relies on the Properties hash, so identical contents skip the rebuild. The
    // stored hash starts at 0, which is also the hash of an empty Properties, so a first load of
    // an empty file counts as unchanged.
    int newHashcode = prop.hashCode();
    if (previousNodeLabelHashcode == newHashcode) {
      LOG.debug("No change, so no need to load labels's rule from host2labels file.");
      return false;
    }

    LOG.info("Start to load labels's rule from host2labels file.");
    // The hash is stored before the entries are validated, so a file that throws below is not read
    // again until its contents change.
    previousNodeLabelHashcode = newHashcode;
    Set<String> propNames = prop.stringPropertyNames();
    Map<HostMatcher, List<String>> tmpRuleMap = new HashMap<>();
    for (String propName : propNames) {
      String hostExpression = propName.trim();
      String value = prop.getProperty(propName);
      // Each value is a comma-separated label list; for example "ssd, fast" becomes [ssd, fast].
      // Labels are validated before the host expression, so a bad label is reported first.
      List<String> labels = verifyLabels(value.split(","));
      //The host expression should not be empty.
      if (hostExpression.isEmpty()) {
        throw new IOException("The host expression is illegal: " + hostExpression);
      }
      if (labels.isEmpty()) {
        throw new IOException("The label is illegal: " + value);
      }
      // An expression wrapped in slashes becomes a host-name regex and a dotted IP pattern becomes
      // a range matcher. Anything else is INVALID and aborts the whole load.
      HostMatcher hostmatch = HostMatcherFactory.FACTORY.createHostMatcher(hostExpression);
      if (HostExpression.INVALID == hostmatch.getType()) {
        LOG.error("The host expression ({}) is invalid.", hostExpression);
        //The format of line is illegal, throw exception.
        throw new IOException("The host expression is " +
            "invalid: " + hostExpression);
      }
      // Two keys that trim to the same expression produce equal matchers, and whichever key is
      // iterated last keeps its labels.
      tmpRuleMap.put(hostmatch, labels);
    }
    //replace old entry set with new entry set.
    ruleMap = tmpRuleMap;
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<HostMatcher, List<String>> entry : tmpRuleMap.entrySet()) {
        sb.append("\n\tKey: ").append(entry.getKey().getExpression()).append(" value: ").append(entry.getValue());
      }
      LOG.debug("Node label load result: {}", sb.toString());
    }
    return true;
  }

  /**
   * Reload the rule file and, if it changed, recalculate all node labels
   */
  private void refreshNodelabels() throws IOException {
    // Does nothing unless the rule file changed. Otherwise it rebuilds cluster, label and location
    // bitmaps from scratch with the new rules and swaps all three in together under the write
    // lock. Positions from nodeIndexMap are reused, so existing bit indexes keep their meaning.
    LOG.info("Start refresh node labels.");
    if (!loadNodeLabelsFromLabelsFile()) {
      return;
    }
    List<Node> nodeList = networkTopology.getLeaves("");

    List<DatanodeInfo> datanodeList = new ArrayList<>();
    for (Node node : nodeList) {
      DatanodeInfo dn;
      // Leaves that are not DatanodeInfo are looked up by name through host2datanodeMap when it is
      // present, and skipped otherwise.
      if ((node instanceof DatanodeDescriptor) ||
          (node instanceof DatanodeInfo)) {
        dn = (DatanodeInfo) node;
      } else if (host2datanodeMap != null) {
        dn = host2datanodeMap.getDatanodeByHost(node.getName());
      } else {
        LOG.warn("DataNode ({}) is not accepted.", node);
        continue;
      }
      datanodeList.add(dn);
    }
    BitMap newClusterBitMap = new BitMap();
    HashMap<String, LabelBitMap> newLabelsMap = new HashMap<>();
    HashMap<String, BitMap> newNetTopoMap = new HashMap<>();
    // Cleared before recomputing, so getLabels applies the new ruleMap to every node instead of
    // returning sets computed with the old rules.
    nodeLabelMap.clear();
    for (DatanodeInfo datanode : datanodeList) {
      int index = getDatanodeIndex(datanode);
      newClusterBitMap.set(index);
      Set<String> labels = getLabels(datanode);
      // New label and location bitmaps take their size from the capacity of the cluster bitmap
      // currently installed.
      updateLabelMap(index, labels, clusterBitMap.capacity(), newLabelsMap);
      updateNetTopoMap(datanode, index, clusterBitMap.capacity(), newNetTopoMap);
    }
    // Cached expression results and rack counts were computed from the old bitmaps, so they are
    // dropped.
    rackCountMap.clear();
    expressionMap.clear();
    try {
      bitMapLock.writeLock().lock();
      clusterBitMap = newClusterBitMap;
      labelsMap = newLabelsMap;
      netTopoMap = newNetTopoMap;
    } finally {
      bitMapLock.writeLock().unlock();
    }
    LOG.info("Refreshing all the node labels finished.");
  }

  /**
   * Hands out positions densely in arrival order: the first node gets 0, the next 1, and so on.
   * Entries are never removed, so size() is always the next free position and a returning node
   * gets its old one back. The inverse lookup first also keeps HashBiMap.put from rejecting a node
   * that is already mapped.
   */
  private int getDatanodeIndex(DatanodeInfo datanode) {
    try {
      bitMapLock.writeLock().lock();
      Integer pos = nodeIndexMap.inverse().get(datanode);
      if (pos != null) {
        return pos;
      }
      int index = nodeIndexMap.size();
      nodeIndexMap.put(index, datanode);
      return index;
    } finally {
      bitMapLock.writeLock().unlock();
    }
  }

  /**
   * Every node carries the global label plus one built from its host name through
   * Label.getValidLabel, before any rule labels are added.
   */
  public static Set<String> getDefaultLabels(String hostname) {
    Set<String> labels = new HashSet<>();
    //Add a global label for all DataNodes
    labels.add(Label.GLOBAL_NODE_LABEL);
    labels.add(Label.getValidLabel(Label.DEFAULT_NODE_LABEL_PREFIX + hostname));
    return labels;
  }

  /**
   * @param dn Input datanode
   * @return Calculate label list of input datanode,
   * traverse ruleMap one by one, match the host name
   * of input dn.
   */
  public Set<String> getLabels(DatanodeInfo dn) {
    // A cached set is returned as is. Otherwise the defaults are merged with the labels of every
    // matching rule, so a node matched by two rules gets the union, for example {global, host
    // label, ssd, fast}.
    Set<String> labels = nodeLabelMap.get(dn);
    if (labels != null) {
      return labels;
    }

    labels = getDefaultLabels(dn.getHostName());
    for (Map.Entry<HostMatcher, List<String>> entry : ruleMap.entrySet()) {
      HostMatcher matcher = entry.getKey();
      if (matcher.match(dn)) {
        labels.addAll(entry.getValue());
      }
    }
    LOG.debug("DataNode ({}) has labels: {}", dn.getXferAddr(), labels);
    // Callers share this cached set until an add, delete or refresh drops it.
    nodeLabelMap.put(dn, labels);
    return labels;
  }

  @Override
  public String getLabelsForDatanodes() {
    List<Node> nodeList = networkTopology.getLeaves("");
    HashMap<String, Set<String>> result = new HashMap<>(nodeList.size());

    for (Node node : nodeList) {
      DatanodeInfo datanode = null;
      if ((node instanceof DatanodeDescriptor) ||
          (node instanceof DatanodeInfo)) {
        datanode = (DatanodeInfo) node;
        result.put(datanode.getHostName(), getLabels(datanode));
      }
    }
    try {
      return JsonUtil.toJsonString(result);
    } catch (IOException e) {
      return "Failed to get labels for datanodes. Error: " + e.getMessage();
    }
  }

  /**
   * @param strs label string array.
   * @return the trimmed labels in {@code strs},
   * if any label in {@code strs} is invalid, throw an IOException.
   */
  private static List<String> verifyLabels(String[] strs) throws IOException {
    // Trims each entry and rejects the whole list at the first invalid label. Duplicates are kept,
    // so "a,a" gives [a, a].
    List<String> labels = new ArrayList<>();
    for (String label : strs) {
      label = label.trim();
      try {
        Label.isValid(label);
      } catch (InvalidLabelExpressionException e) {
        throw new IOException("Invalid label name : " + label, e);
      }
      labels.add(label);
    }
    return labels;
  }

  /**
   * A bitmap that also records which label it belongs to.
   */
  public static class LabelBitMap extends BitMap {
    private String label;

    public LabelBitMap(int cap, String label) {
      super(cap);
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Kinds of rule expression. Loading checks only for INVALID, which rejects the file.
   */
  private enum HostExpression {
    IP_RANGE,
    HOST_REGEX,
    INVALID
  }

  private static class HostMatcherFactory {
    static final HostMatcherFactory FACTORY = new HostMatcherFactory();

    /**
     * @param exp the host auto-match expression
     * @return A host auto-match object.
     * An InvalidMatcher is returned for an unrecognized expression.
     */
    HostMatcher createHostMatcher(String exp) {
      try {
        // A lone "/" or "//" passes this test and is then rejected by HostNameMatcher's length
        // check. An empty string would fail at charAt(0), but the loader rejects empty expressions
        // before calling.
        if (exp.charAt(0) == '/' && exp.charAt(exp.length() - 1) == '/') {
          return new HostNameMatcher(exp);
        } else if (exp.matches(IP_PATTERN)) {
          return new IpPatternMatcher(exp);
        } else {
          return new InvalidMatcher(exp);
        }
      } catch (IllegalArgumentException e) {
        LOG.warn("Invalid Host expression {}.", exp, e);
        return new InvalidMatcher(exp);
      }
    }
  }

  /**
   * A expression matcher that is used to match labels to host name.
   */
  interface HostMatcher {
    /**
     * Whether the input datanode is matched by this matcher.
     */
    boolean match(DatanodeInfo dn);

    HostExpression getType();

    String getExpression();

    /**
     * Listed because matchers serve as ruleMap keys, where equality follows the expression text.
     */
    int hashCode();

    boolean equals(Object another);
  }

  /**
   * Host Name regex Expression Matcher
   */
  private static class HostNameMatcher implements HostMatcher {
    private String expression;
    private Pattern hostPattern = null;

    HostNameMatcher(String exp) throws IllegalArgumentException {
      //The simplest regex is a 3 length string, like /s/
      if (exp.length() <= 2) {
        LOG.warn("The expression is illegal: {}", exp);
        throw new IllegalArgumentException("the regex is illegal: " + exp);
      }
      // Strips the enclosing slashes, so "/dn[0-9]+/" compiles "dn[0-9]+".
      this.expression = exp.substring(1, exp.length() - 1);
      try {
        hostPattern = Pattern.compile(this.expression);
      } catch (Exception e) {
        LOG.error("The expression is illegal: {}", this.expression);
        throw new IllegalArgumentException("the regex is illegal: " + this.expression);
      }
    }

    @Override
    public String getExpression() {
      return expression;
    }

    public boolean match(DatanodeInfo dn) {
      String dnHostName = dn.getHostName();
      Matcher m = hostPattern.matcher(dnHostName);
      // matches() needs the whole host name to fit the pattern; for example pattern "dn1" does not
      // match host "dn12".
      return m.matches();
    }

    @Override
    public HostExpression getType() {
      return HostExpression.HOST_REGEX;
    }

    @Override
    public int hashCode() {
      return expression.hashCode();
    }

    @Override
    public boolean equals(Object another) {
      return another instanceof HostNameMatcher && this.expression.equals(((HostNameMatcher) another).expression);
    }
  }

  private static class IpPatternMatcher implements HostMatcher {
    /**
     * Holds the minimum and maximum of octet i at 2*i and 2*i+1.
     */
    private int[] partitionRange = new int[8];
    private String expression;
    /**
     * -1 means any port is accepted.
     */
    private int port;

    IpPatternMatcher(String exp) throws IllegalArgumentException {
      String[] tmpIpAddr = null;
      // Splits off the port: "10.0.[1-3].5:50010" gives expression "10.0.[1-3].5" and port 50010.
      if (exp.contains(":")) {
        tmpIpAddr = exp.split(":");
        this.expression = tmpIpAddr[0];
        this.port = Integer.parseInt(tmpIpAddr[1]);
      } else {
        this.expression = exp;
        this.port = -1;
      }
      String[] arr = this.expression.split("\\.");
      if (arr.length != 4) {
        throw new IllegalArgumentException("IP should have 4 parts, split by dot, wrong IP format: " + exp);
      }
      for (int i = 0; i < 4; i++) {
        if (arr[i].charAt(0) != '[') {
          // A plain number is a one-value range, so 5 becomes min 5 and max 5.
          partitionRange[2 * i] = Integer.parseInt(arr[i]);
          partitionRange[2 * i + 1] = Integer.parseInt(arr[i]);
        } else {
          int length = arr[i].length();
          if (length < 3 || arr[i].charAt(0) != '[' ||
              arr[i].charAt(length - 1) != ']') {
            throw new IllegalArgumentException("Wrong IP format: " + exp);
          }
          //Remove "[ ]", split the string with "-"
          arr[i] = arr[i].substring(1, length - 1);
          // "[1-3]" gives min 1 and max 3. A reversed range such as [9-2] fails the check that
          // follows.
          String[] minMax = arr[i].split("-");
          partitionRange[2 * i] = Integer.parseInt(minMax[0]);
          partitionRange[2 * i + 1] = Integer.parseInt(minMax[1]);
        }
        if (partitionRange[2 * i] > partitionRange[2 * i + 1]) {
          throw new IllegalArgumentException("IP is illegal : " + exp);
        }
      }
      // Every bound must be a valid octet value from 0 to 255.
      for (int i = 0; i < 8; i++) {
        if (partitionRange[i] < 0 || partitionRange[i] > 255) {
          throw new IllegalArgumentException("IP is illegal : " + exp);
        }
      }
    }

    public String getExpression() {
      return expression;
    }

    public boolean match(DatanodeInfo dn) {
      String ipAddr = dn.getIpAddr();
      int dnPort = dn.getXferPort();
      String ipAddrSplited[] = ipAddr.split("\\.");
      for (int i = 0; i < 4; i++) {
        if ((Integer.parseInt(ipAddrSplited[i]) < partitionRange[2 * i])
            || (Integer.parseInt(ipAddrSplited[i]) > partitionRange[2 * i + 1])) {
          return false;
        }
      }
      return (this.port == -1) || (dnPort == this.port);
    }

    @Override
    public HostExpression getType() {
      return HostExpression.IP_RANGE;
    }

    @Override
    public int hashCode() {
      // Adding the port lets the same address pattern with different ports hash apart; a pattern
      // with no port adds -1.
      return expression.hashCode() + port;
    }

    @Override
    public boolean equals(Object another) {
      return another instanceof IpPatternMatcher && this.expression.equals(((IpPatternMatcher) another).expression)
          && this.port == ((IpPatternMatcher) another).port;
    }
  }

  /**
   * Never matches. It exists so the loader can see the INVALID type and fail the load.
   */
  private static class InvalidMatcher implements HostMatcher {
    private final String expression;

    InvalidMatcher(String exp) {
      this.expression = exp;
    }

    public String getExpression() {
      return this.expression;
    }

    @Override
    public boolean match(DatanodeInfo dn) {
      return false;
    }

    @Override
    public HostExpression getType() {
      return HostExpression.INVALID;
    }
  }

  /**
   * Calculate the label when the new datanode is added
   */
  public void onNodeAdd(DatanodeInfo dn) {
    // Drops any cached labels so that this node's labels are computed with the current rules.
    nodeLabelMap.remove(dn);
    // Cached expression bitmaps and rack counts may not include this node, so both caches are
    // cleared.
    rackCountMap.clear();
    expressionMap.clear();
    try {
      // getDatanodeIndex takes and releases the write lock on its own before the lock here is
      // taken.
      int index = getDatanodeIndex(dn);
      bitMapLock.writeLock().lock();
      clusterBitMap.set(index);
      //Calculate labels of this new node. Then put it into the node label map
      Set<String> labels = getLabels(dn);
      // Label or location bitmaps created here for the first time get the cluster bitmap's
      // capacity.
      updateLabelMap(index, labels, clusterBitMap.capacity(), labelsMap);
      updateNetTopoMap(dn, index, clusterBitMap.capacity(), netTopoMap);
      LOG.debug("New datanode ({}) has labels: {}", dn.getXferAddr(), labels);
    } finally {
      bitMapLock.writeLock().unlock();
    }
  }

  /**
   * Sets the node's bit in the bitmap of each of its labels, creating a maxSize bitmap for a label
   * seen for the first time.
   */
  private void updateLabelMap(int index, Set<String> labels, int maxSize, Map<String, LabelBitMap> newLabelsMap) {
    for (String label : labels) {
      LabelBitMap labelBitMap;
      if (newLabelsMap.containsKey(label)) {
        labelBitMap = newLabelsMap.get(label);
      } else {
        labelBitMap = new LabelBitMap(maxSize, label);
        newLabelsMap.put(label, labelBitMap);
      }
      labelBitMap.set(index);
    }
  }

  /**
   * Sets the node's bit in the bitmap of its network location, for example "/rack1", creating that
   * bitmap on first use, so each location maps to the nodes inside it.
   */
  private void updateNetTopoMap(final Node node, final int index, final int size, final Map<String, BitMap> newNetTopoMap) {
    String location = node.getNetworkLocation();
    BitMap netDnMap = newNetTopoMap.get(location);
    if (netDnMap == null) {
      netDnMap = new BitMap(size);
      newNetTopoMap.put(location, netDnMap);
    }
    netDnMap.set(index);
  }

  /**
   * Remove the labels when a datanode is removed.
   */
  public void onNodeDelete(DatanodeInfo dn) {
    // The position stays in nodeIndexMap and only bits are cleared, so a node that returns reuses
    // its old position.
    nodeLabelMap.remove(dn);
    rackCountMap.clear();
    expressionMap.clear();
    try {
      bitMapLock.writeLock().lock();
      Integer pos = nodeIndexMap.inverse().get(dn);
      if (pos != null) {
        int index = pos;
        int oldValue = clusterBitMap.unset(index);
        // The cache entry was removed above, so getLabels recomputes this node's labels from the
        // current rules to decide which label bitmaps to clear.
        unsetRelatedLabelBitMaps(dn, index);
        unsetNetTopoMap(dn, index);
        LOG.info("Datanode ({}) has been removed, oldValue={}.", dn.getXferAddr(), oldValue);
      } else {
        LOG.warn("Datanode ({}) has been removed, but is not contained in " + "clusterBitMap!", dn.getXferAddr());
      }
    } finally {
      bitMapLock.writeLock().unlock();
    }
  }

  /**
   * A location that has no bitmap is ignored.
   */
  private void unsetNetTopoMap(Node node, int index) {
    BitMap netDnMap = netTopoMap.get(node.getNetworkLocation());
    if (netDnMap != null) {
      netDnMap.unset(index);
    }
  }

  private void unsetRelatedLabelBitMaps(DatanodeInfo dn, int index) {
    for (String label : getLabels(dn)) {
      BitMap labelBitMap = labelsMap.get(label);
      if (labelBitMap != null) {
        labelBitMap.unset(index);
      }
    }
  }

  /**
   * Evaluates the policy's postfix element list with a stack. A label pushes its bitmap, AND and
   * OR pop two bitmaps and push their combination, and NEGATIVE inverts the top one. For example
   * [ssd, fast, AND] pushes ssd, pushes fast, then leaves only the nodes that have both. Exactly
   * one bitmap must remain, and an operator that finds too few operands throws
   * EmptyStackException.
   */
  public BitMap getReplicaPolicyNodeMap(ReplicaPolicy rp) throws InvalidLabelExpressionException {
    Stack<BitMap> rpn = new Stack<>();
    try {
      bitMapLock.readLock().lock();
      for (LabelExpressionElem elem : rp.getOpElemList()) {
        if (elem instanceof Operator) {
          Operator op = (Operator) elem;
          switch (op) {
            case AND:
              rpn.push(rpn.pop().and(rpn.pop()));
              break;
            case OR:
              rpn.push(rpn.pop().or(rpn.pop()));
              break;
            case NEGATIVE:
              rpn.push(rpn.pop().not());
              break;
            default:
              throw new InvalidLabelExpressionException("Invalid replica policy: " + rp);
          }
        } else {
          Label l = (Label) elem;
          LabelBitMap map = labelsMap.get(l.getLabel());
          // An unknown label fails the whole policy instead of counting as an empty set.
          if (map == null) {
            throw new InvalidLabelExpressionException("Label " + l.getLabel() + " not exists in any datanode.");
          }
          rpn.push(map.logic(false));
        }
      }
    } finally {
      bitMapLock.readLock().unlock();
    }
    if (rpn.size() != 1) {
      throw new InvalidLabelExpressionException("Invalid replica policy: " + rp);
    }
    return rpn.pop();
  }

  /**
   * A scope is a network location, and "~/rack1" selects the nodes outside /rack1 through
   * logic(true). An empty or unknown location falls back to the whole cluster, even when the scope
   * is negated.
   */
  public BitMap getScopeNodeMap(String scope) {
    //this is the default scope for non-scope request
    if ("".equals(scope)) {
      return clusterBitMap.logic(false);
    }
    boolean isNot = false;
    //a leading "~" excludes the given scope
    if (scope.startsWith("~")) {
      scope = scope.substring(1);
      isNot = true;
    }
    BitMap bitMap = netTopoMap.get(scope);
    if (bitMap != null) {
      return bitMap.logic(isNot);
    } else {
      LOG.debug("Not suitable node in scope: {}", scope);
      return clusterBitMap.logic(false);
    }
  }

  /**
   * Clears the excluded nodes' bits in bMap itself, skipping nodes that have no position. Each
   * excluded node must be a DatanodeInfo for the cast to succeed.
   */
  private void unsetExcludedNodes(BitMap bMap, Collection<Node> excludedNodes) {
    for (Node node : excludedNodes) {
      DatanodeInfo dn = (DatanodeInfo) node;
      Integer pos = nodeIndexMap.inverse().get(dn);
      if ((pos != null) && (pos >= 0)) {
        bMap.unset(pos);
      }
    }
  }

  /**
   * Picks uniformly among the set bits below clusterBitMap.size() once the exclusions are cleared,
   * and returns null when none remain. For example, set bits {0, 3, 7} each have a one-in-three
   * chance.
   */
  public DatanodeDescriptor chooseRandom(BitMap rpResult, Collection<Node> excludedNodes) {
    unsetExcludedNodes(rpResult, excludedNodes);
    int[] indexes = rpResult.getTargetIndexes(BitMap.BIT_SET, clusterBitMap.size());
    if (indexes.length == 0) {
      return null;
    }
    int chosen = indexes[r.nextInt(indexes.length)];
    return (DatanodeDescriptor) nodeIndexMap.get(chosen);
  }

  /**
   * Maps every set bit below clusterBitMap.size() back to its node, in position order.
   */
  public List<Node> getNodeList(BitMap result) {
    int[] indexes = result.getTargetIndexes(BitMap.BIT_SET, clusterBitMap.size());
    List<Node> dnList = new ArrayList<>(indexes.length);
    for (int i : indexes) {
      dnList.add(nodeIndexMap.get(i));
    }
    return dnList;
  }

  /**
   * With no exclusions it counts the set bits directly. Otherwise it clears the excluded positions
   * in the logic(false) result and counts that; for example 5 set bits with 2 excluded nodes among
   * them gives 3.
   */
  public int countNumOfAvailableNodes(BitMap result, Collection<Node> excludedNodes) {
    if ((excludedNodes == null) || excludedNodes.isEmpty()) {
      return result.count(BitMap.BIT_SET);
    } else {
      BitMap cloned = result.logic(false);
      for (Node node : excludedNodes) {
        DatanodeInfo dn = (DatanodeInfo) node;
        Integer pos = nodeIndexMap.inverse().get(dn);
        if ((pos != null) && (pos >= 0)) {
          cloned.unset(pos);
        }
      }
      return cloned.count(BitMap.BIT_SET);
    }
  }

  /**
   * Counts the locations that share at least one set bit with bitmap; for example, nodes set on
   * /r1 and /r2 but none on /r3 give 2. The count is cached by expression string alone, so each
   * expression must come with the same bitmap until the caches are cleared.
   */
  public int countNumOfRacks(String expression, BitMap bitmap) {
    if (expression == null) {
      expression = EXPRESSION_NULL;
    }
    Integer rackNumInt = rackCountMap.get(expression);
    if (rackNumInt != null) {
      return rackNumInt;
    }
    Iterator<String> itr = netTopoMap.keySet().iterator();
    int rackNum = 0;
    while (itr.hasNext()) {
      BitMap rackMap = netTopoMap.get(itr.next());
      if (rackMap.and(bitmap).count(BitMap.BIT_SET) > 0) {
        rackNum++;
      }
    }
    rackCountMap.put(expression, rackNum);
    return rackNum;
  }

  /**
   * False for a node that never received a position.
   */
  public boolean contains(BitMap result, Node node) {
    Integer pos = nodeIndexMap.inverse().get(node);
    if (pos == null) {
      return false;
    }
    return result.get(pos) == BitMap.BIT_SET;
  }

  /**
   * Reads under the read lock, so a refresh that is swapping maps is never seen halfway.
   */
  public BitMap getAllNodeMap() {
    try {
      bitMapLock.readLock().lock();
      return clusterBitMap.logic(false);
    } finally {
      bitMapLock.readLock().unlock();
    }
  }

  /**
   * ORs the bitmaps of all replica policies, so a node qualifies if any single policy selects it,
   * and a null expression means every node. The result is cached by expression string until the
   * next node change or rule reload.
   */
  public BitMap getLabelExpressionMap(LabelExpression expression) throws InvalidLabelExpressionException {
    String expressionStr;
    if (expression == null) {
      expressionStr = EXPRESSION_NULL;
    } else {
      expressionStr = expression.getExpression();
    }
    BitMap bitmap = expressionMap.get(expressionStr);
    if (bitmap != null) {
      return bitmap;
    }
    if (expression == null) {
      bitmap = getAllNodeMap();
    } else {
      bitmap = getReplicaPolicyNodeMap(expression.getReplicaPolicies().get(0));
      int replicaPoliciesSize = expression.getReplicaPolicies().size();
      for (int i = 1; i < replicaPoliciesSize; i++) {
        bitmap = bitmap.or(getReplicaPolicyNodeMap(expression.getReplicaPolicies().get(i)));
      }
    }
    expressionMap.put(expressionStr, bitmap);
    return bitmap;
  }

}
