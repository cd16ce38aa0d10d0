package org.apache.hadoop.hdfs.net;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZHealthMonitor;
import org.apache.hadoop.net.InnerNode;
import org.apache.hadoop.net.InnerNodeImpl;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.annotations.VisibleForTesting;
import org.spark_project.guava.base.Preconditions;

/**
 * This class adds the concept (Availability Zone) to the network topology.
 * This is done by overriding the topology initializer and the network topology
 * code in the "add" and chooseX operations to check for the AZ.
 */
public class DFSNetworkTopologyWithAZ extends DFSNetworkTopology implements AZTopology, Configurable {

  /**
   * Nodes on the default rack are moved under this AZ so every leaf has an AZ level above its
   * rack.
   */
  public static final String DEFAULT_AZ = "/#default-AZ";
  /**
   * Divisor for converting byte counts to GB; it is a double, so the divisions below do not
   * truncate.
   */
  public static final double TOGB = 1024 * 1024 * 1024;
  public static final Logger LOG = LoggerFactory.getLogger(DFSNetworkTopologyWithAZ.class);

  // Keep the AZStats of each AZ.
  private Map<String, AZStats> azStatsMap = new HashMap<>();

  /**
   * Per-thread AZ scope. While it is set, rack counts, leaf counts, contains and the chooseRandom
   * calls only look inside that AZ; null means the whole cluster.
   */
  private final ThreadLocal<String> currentAZ = new ThreadLocal<>();

  private final DecimalFormat df2 = new DecimalFormat("#.##");

  private static long azSpaceUpdateInterval;

  private Configuration conf;

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  protected NetworkTopology init(InnerNode.Factory factory) {
    // Overriding the initializer
    // Track AZ Space

    azSpaceUpdateInterval = conf.getLong("dfs.namenode.az.space.update.interval",
                                         120000L);
    AZExpressionManager.getInstance().init(this, conf);
    AZHealthMonitor.getInstance().init(this, conf);
    // InnerNodeWithAZ replaces the caller's factory so every inner node, AZ or rack, carries AZ
    // fields such as the rack count and health. The space thread starts once the root exists.
    NetworkTopology topology = super.init(new InnerNodeWithAZ.Factory());
    new AZSpaceCalculator("AZ_Space_Calculater").start();
    return topology;
  }

  /**
   * Called when an attempt to add Datanode.
   * Make sure to add an (AZ)# tag for AZs in hosts config file
   * for example, if the rack /rack1/ belongs to AZ1, make it
   * /#AZ1/rack1
   */
  @Override
  public void add(Node node) {
    // Runs before the null check, so it runs even when no node is added.
    AZExpressionManager.getInstance().updateAZDnCount();
    if (node == null) {
      return;
    }
    if (node instanceof InnerNode) {
      throw new IllegalArgumentException("Not allow to add an inner node: "
          + NodeBase.getPath(node));
    }
    if (DEFAULT_RACK.equals(node.getNetworkLocation())) {
      node.setNetworkLocation(DEFAULT_AZ + node.getNetworkLocation());
    }
    else {
      String loc = NodeBase.normalize(node.getNetworkLocation());
      String[] ancestors = loc.split(NodeBase.PATH_SEPARATOR_STR);
      // With a location of three or more levels, for example /#az1/rack1, the first component must
      // start with # to mark it as an AZ. Two-level locations such as /rack1 are accepted
      // unchanged.
      if(ancestors.length > 2 && !ancestors[1].startsWith("#")) {
        throw new NetworkTopology.InvalidTopologyException("Failed to add " + NodeBase.getPath(node) + "" +
            "disaster recovery topology AZ name should start with #" +
            "(/#az1/rack)");
      }
    }

    // The rack is looked up before super.add creates it. A null result means this node is the
    // rack's first member, so the AZ's rack count goes up exactly once per new rack.
    Node rack = getNodeForNetworkLocation(node);
    super.add(node);
    if(rack == null) {
      String az = getAZPath(node);
      incrementRacks(NodeBase.PATH_SEPARATOR_STR + az);
    }
    // Refreshes space statistics and the health state of the node's AZ after the topology change.
    updateState(node);
  }

  @Override
  public void remove(Node node) {
    super.remove(node);
    // The rack's last node is gone: its AZ, if still there, has one rack less.
    if (getNodeForNetworkLocation(node) == null) {
      InnerNodeWithAZ az = (InnerNodeWithAZ) getNode(NodeBase.PATH_SEPARATOR_STR + getAZPath(node));
      if (az != null) {
        az.decrementRacks();
      }
    }
    // Also runs updateState after removal, so the AZ's statistics and health reflect the shrunken
    // topology.
    updateState(node);
  }

  public boolean isExternalTopologyAware() {
    return true;
  }

  /**
   * Checks if the left and right node are in the same AZ.
   * We already checked that they are in the same rack before calling this
   * function.
   * @param left the left node
   * @param right the right node
   * @return if they are in the same AZ
   */
  public boolean isExternalTopoMatch(Node left, Node right) {
    // The AZ is the first path component, so /#az1/r1 and /#az1/r2 match while /#az2/r1 does not.
    return getAZPath(left).equals(getAZPath(right));
  }

  /**
   * Must set currentAZ correctly for this function to behave correctly.
   */
  @Override
  public int getNumOfRacks() {
    String az =  currentAZ.get();
    if(az == null) {
      return numOfRacks;
    }
    // Counts racks of the current AZ only; an AZ name that is not found gives 0 rather than the
    // cluster total.
    Node node = super.getNode(az);
    if (node != null) {
      return ((InnerNodeWithAZ) node).getNumOfRacks();
    } else {
      return 0;
    }
  }

  /**
   * Utility to figure out the currentAZ and scope.
   */
  private String[] getScopeAndExclude(String scope) {
    String az = currentAZ.get();
    // An unhealthy current AZ yields null, so every chooseRandom variant returns no target from
    // it.
    if(! checkScopeHealth(az)) {
      LOG.debug("AZ " + az + " is unhealthy, not selecting any target from it.");
      return null;
    }
    String searchScope, excludedScope;
    String excludedString = null;
    if(az == null){
      // A leading ~ means "exclude this scope". Without an AZ the search covers the whole tree.
      // With an AZ the search is limited to that AZ and the given scope is excluded within it.
      if(scope.startsWith("~")) {
        searchScope = "";
        excludedString = scope.substring(1);
      }
      else {
        searchScope = scope;
      }
      excludedScope = excludedString;
    }
    else {
      if(scope.startsWith("~")) {
        excludedScope = scope.substring(1);
        searchScope = az;
      }
      else if (scope.isEmpty() || scope.startsWith(az)) {
        searchScope = scope.isEmpty() ? az : scope;
        excludedScope = excludedString;
      }
      else {
        return null;
      }
    }
    return new String[] {searchScope, excludedScope};
  }

  @Override
  public Node chooseRandom(String scope, Collection<Node> excludedNodes) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    if(scopeAndExclude == null) {
      return null;
    }
    else {
      return chooseRandom(scopeAndExclude[0], scopeAndExclude[1], excludedNodes);
    }
  }

  @Override
  public Node chooseRandomWithStorageType(String scope,
                                          Collection<Node> excludedNodes,
                                          StorageType type) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    if(scopeAndExclude == null) {
      return null;
    }
    else {
      return chooseRandomWithStorageType(scopeAndExclude[0], scopeAndExclude[1], excludedNodes, type);
    }
  }

  @Override
  public Node chooseRandomWithStorageTypeTwoTrial(String scope,
                                                  Collection<Node> excludedNodes,
                                                  StorageType type) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    if(scopeAndExclude == null) {
      return null;
    }
    // First try ignores the storage type for speed; only if the picked node lacks the type is the
    // slower type-aware choice made.
    Node n = chooseRandom(scopeAndExclude[0], scopeAndExclude[1], excludedNodes);
    if (n == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No node to choose.");
      }
      // this means there is no node satisfies scope
      return null;
    }
    Preconditions.checkArgument(n instanceof DatanodeDescriptor);
    DatanodeDescriptor dnDescriptor = (DatanodeDescriptor) n;
    if (dnDescriptor.hasStorageType(type)) {
      return dnDescriptor;
    }
    LOG.debug("First trial failed, node has no type {}, making second trial carrying this type", type);
    return chooseRandomWithStorageType(scopeAndExclude[0], scopeAndExclude[1], excludedNodes, type);
  }

  @Override
  public int getNumOfLeaves() {
    String az = currentAZ.get();
    if(az == null) {
      return super.getNumOfLeaves();
    }
    Node node = super.getNode(az);
    if(node != null) {
      return ((InnerNodeImpl)node).getNumOfLeaves();
    }
    return 0;
  }

  public List<Node> getChildren() {
    return ((InnerNode) getNode("/")).getChildren();
  }

  public Node getNodeByName(String azName) {
    if(azName != null) {
      InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(azName);
      return node;
    }
    return null;
  }

  private boolean checkScopeHealth(String az) {
    if(az != null) {
      InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
      // Assumes the AZ node exists when an AZ is set; an unknown AZ name throws
      // NullPointerException.
      return node.isHealthy();
    }
    return true;
  }

  /**
   * An implementation of DFSTopologyNodeImpl. This represents a set of nodes
   * in the same AZ
   */
  static public class InnerNodeWithAZ extends DFSTopologyNodeImpl {

    static final class Factory extends InnerNodeImpl.Factory {
      private Factory() {}

      @Override
      public InnerNodeImpl newInnerNode(String path) {
        return new InnerNodeWithAZ(path);
      }
    }

    private double availableSpace = 0;
    private int numOfRacks = 0;
    private AZHealthMonitor.AZHealthState health = AZHealthMonitor.AZHealthState.UNHEALTHY;


    /**
     * Create a new AZ;
     *
     * @param parentName the path of the parent node
     * @param path       the path of the InnerNode
     * @param parent     the parent of this node
     * @param level      the level of this node in the tree
     */
    public InnerNodeWithAZ(String parentName,
                           String path,
                           InnerNodeWithAZ parent,
                           int level) {
      // Create AZ
      super(parentName, path, parent, level);
    }


    /**
     * Create an AZ directly from its name.
     * @param path The name of the AZ
     */
    public InnerNodeWithAZ(String path) {
      super(path);
    }

    /**
     * Called when a new rack is registered.
     */
    protected void incrementRacks() {
      numOfRacks++;
    }

    /**
     * Called when a rack's last node leaves.
     */
    protected void decrementRacks() {
      numOfRacks--;
    }

    /**
     * DFSTopologyNodeImpl makes missing parents with its own private createParentNode; a missing
     * next-level node is made here first, so that every inner node carries the AZ fields.
     */
    @Override
    public boolean add(Node n) {
      if (isAncestor(n) && !isParent(n)) {
        String parentName = getNextAncestorName(n);
        if (childrenMap.get(parentName) == null) {
          DFSTopologyNodeImpl parentNode = createParentNode(parentName);
          children.add(parentNode);
          childrenMap.put(parentNode.getName(), parentNode);
        }
      }
      return super.add(n);
    }

    /**
     * This method returns the number of racks under this InnerNode.
     */
    public int getNumOfRacks() {
      return numOfRacks;
    }

    /**
     * @return true if the node is a rack
     */
    @Override
    public boolean isRack() {
      // Treats a node as a rack when it has no children or its children are leaves; a node whose
      // children are InnerNodeWithAZ is an AZ instead.
      if (getChildren().isEmpty()) {
        return true;
      }
      Node firstChild = this.getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        return false;
      }
      return true; //return true if it has no child or its child is
      // not InnerNode
    }

    /**
     * @return true if this node is an AZ
     */
    boolean isAZ() {
      if (getChildren().isEmpty()) {
        return false;
      }
      Node firstChild = this.getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        return true;
      }
      return false;
    }

    /**
     * @param parentName the name of the parent
     * @return the newly created parent
     */
    protected DFSTopologyNodeImpl createParentNode(String parentName) {
      // Children are created as InnerNodeWithAZ, which is what isRack and isAZ rely on to tell AZs
      // from racks.
      return new InnerNodeWithAZ(parentName, getPath(this), this,
          getLevel() + 1);
    }

    public double getAvailableSpace() {
      return availableSpace;
    }

    public void setAvailableSpace(double availableSpace) {
      this.availableSpace = availableSpace;
    }

    public void updateAZHealthState(AZHealthMonitor.AZHealthState updatedHealth) {
      this.health = updatedHealth;
    }

    public boolean isHealthy()
    {
      return health == AZHealthMonitor.AZHealthState.HEALTHY;
    }

    /** @return true If this object is the same or the child of the same object. */
    @Override
    public boolean equals(Object to) {
      return super.equals(to);
    }

    /** @return a hashcode for this object */
    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

  /**
   * Responsible for showing the installed AZs
   */
  @Override
  public List<String> getAZList() {
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<Node> children = node.getChildren();
    List<String> az = new ArrayList<>();
    for(Node n : children) {
      az.add(n.getName());
    }

    return az;
  }

  /**
   * Setter for currentAZ
   */
  @Override
  public void setAZ(String az) {
    currentAZ.set(az);
  }

  /**
   * upper stream function can check which DN belongs to this AZ
   */
  @Override
  public boolean contains(Node node) {
    String az = currentAZ.get();
    // With an AZ set, the node must sit under that AZ's path and the AZ must be healthy, in
    // addition to being in the topology.
    return  (az == null || (node != null
        && node.getNetworkLocation().startsWith(az) && checkScopeHealth(az)))
        && super.contains(node);
  }

  static public String getAZPath(Node node) {
    return getAZPath(node.getNetworkLocation());
  }

  static public String getAZPath(String networkLocation) {
    // The split limit of 3 keeps the rest of the path together, e.g. "/#az1/rack1/x" gives ["",
    // "#az1", "rack1/x"], so index 1 is the AZ with its #. A location with no second component
    // throws.
    String[] split = networkLocation.split("/", 3);
    return split[1];
  }

  private class AZSpaceCalculator extends Thread {
    AZSpaceCalculator(String name) {
      super(name);
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        while (true) {
          List<Node> children;
          netlock.readLock().lock();
          try {
            children = new ArrayList<>(((InnerNode) getNode("/")).getChildren());
          } finally {
            netlock.readLock().unlock();
          }
          for (Node n : children) {
            // Calls updateAZSpace(String), which refreshes the cached AZStats as well as the
            // node's available space.
            updateAZSpace(n.getName());
          }
          Thread.sleep(azSpaceUpdateInterval);
        }
      } catch (InterruptedException e) {
        LOG.warn("AZSpaceCalculator interrupted");
      }
    }
  }

  private synchronized void updateAZSpace(String az, AZStats stats) {
    InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
    if(node == null) {
      return;
    }
    // partial update
    netlock.readLock().lock();
    try {
      calculateRecursively(node, stats);
    } finally {
      netlock.readLock().unlock();
    }
    node.setAvailableSpace(stats.availableSpace);
  }

  private synchronized void incrementRacks(String az) {
    InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
    node.incrementRacks();
  }

  private void calculateRecursively(Node node, AZStats stats) {
    if (node instanceof DatanodeDescriptor) {
      DatanodeDescriptor n = ((DatanodeDescriptor) node);
      // Each byte count is converted to GB before summing, e.g. 2147483648 bytes adds 2.0.
      stats.totalCapacity += (n.getCapacity() / TOGB);
      stats.usedDfs += (n.getDfsUsed() / TOGB);
      stats.usedNonDfs += (n.getNonDfsUsed() / TOGB);
      stats.availableSpace += (n.getRemaining() / TOGB);
      return;
    }

    if (node == null)
      return;

    List<Node> children = ((InnerNode) node).getChildren();
    if (children != null) {
      for (Node n : children) {
        calculateRecursively(n, stats);
      }
    }
  }

  public synchronized Map<String, Pair<AZHealthMonitor.AZHealthState, String>> getAZHealthState() {
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<String> azFromConf = AZExpressionManager.getInstance().getAZlist();
    List<Node> children = node.getChildren();
    Map<String, Pair<AZHealthMonitor.AZHealthState, String>> azs = new HashMap<>();

    for(Node n : children) {
      // AZs in the topology report their live health. Configured AZs with no nodes are reported
      // UNHEALTHY with threshold 0. Removing from azFromConf assumes the manager returns a list
      // that may be modified.
      int liveNodesCount = AZHealthMonitor.getInstance().getInServiceDnCount(n.getName(), null);
      double threshold = AZHealthMonitor.getInstance().getAZHealthThreshold(n.getName().substring(1), liveNodesCount);
      Pair<AZHealthMonitor.AZHealthState, String> pair = MutablePair.of(((InnerNodeWithAZ) n).health, df2.format(threshold));
      String az = n.getName().substring(1);
      azs.put(az, pair);
      azFromConf.remove(az);
    }
    for(String name: azFromConf) {
      Pair<AZHealthMonitor.AZHealthState, String> pair = MutablePair.of(AZHealthMonitor.AZHealthState.UNHEALTHY, df2.format(0));
      azs.put(name, pair);
    }

    return azs;
  }

  /**
   * Get the statistics for these AZs
   */

  public synchronized Map<String, Map<String, String>> getAzStats() {
    InnerNodeImpl parentNode = (InnerNodeImpl) super.getNode("/");
    List<Node> children = parentNode.getChildren();
    Map<String, Map<String, String>> azs = new HashMap<String, Map<String,
        String>>();
    for (Node n : children) {
      synchronized (azStatsMap) {
        AZStats stats = azStatsMap.get(n.getName());
        // Missing or zero-capacity cached stats are recomputed on demand, so an AZ is not shown as
        // empty before the background refresh has run.
        if (stats == null || stats.totalCapacity == 0.0f) {
          stats = updateAZSpace(n.getName());
        }
        Map<String, String> pair = new HashMap<>();
        pair.put("totalCapacity", df2.format(stats.totalCapacity) + " GB");
        pair.put("usedNonDfs", df2.format(stats.usedNonDfs) + " GB");
        pair.put("usedDfs", df2.format(stats.usedDfs) + " GB");
        pair.put("availableSpace", df2.format(stats.availableSpace) + " GB");
        // substring(1) drops the leading # from the AZ name used as the key.
        azs.put(n.getName().substring(1), pair);
      }
    }
    return azs;
  }

  /**
   * AZ State changes based on the DN.
   */
  private void updateState(Node node) {
    String azName = getAZPath(node);
    updateAZSpace(azName);
    updateState(azName, node);
  }

  /**
   * The cached AZStats object is kept and overwritten in place, so references already held by
   * readers see the new values.
   */
  private synchronized AZStats updateAZSpace(String azName) {
      AZStats azStats = azStatsMap.get(azName);
    if(azStats == null) {
      azStats = new AZStats();
      azStatsMap.put(azName, azStats);
    }
    AZStats stats = new AZStats();
    updateAZSpace("/" + azName, stats);
    synchronized (azStatsMap) {
      azStats.updateStats(stats);
    }
    return azStats;
  }

  public synchronized void updateState(String azName) {
    updateState(azName, null);
  }

  public synchronized void updateState(final String azName, final Node node) {
    String azNameTmp = azName;
    // Accepts names with or without the leading #; both resolve to the same AZ node.
    if (!azNameTmp.startsWith("#")) {
      azNameTmp = "#" + azNameTmp;
    }
    InnerNodeWithAZ azNode = (InnerNodeWithAZ) getNode("/" + azNameTmp);
    if (null != azNode) {
      int liveNodesCount = AZHealthMonitor.getInstance().getInServiceDnCount(azNode.getName(), node);
      AZHealthMonitor.AZHealthState azHealth = AZHealthMonitor.getInstance().getAZHealth(azNameTmp.substring(1),
                                                                                         liveNodesCount,
                                                                                         azNode.isHealthy() ? AZHealthMonitor.AZHealthState.HEALTHY : AZHealthMonitor.AZHealthState.UNHEALTHY);
      azNode.updateAZHealthState(azHealth);
    }
  }

  public boolean isAzExists(final String azName) {
    String azNameTmp = azName;
    if (!azNameTmp.startsWith("#")) {
      azNameTmp = "#" + azNameTmp;
    }
    InnerNodeWithAZ azNode = (InnerNodeWithAZ) getNode("/" + azNameTmp);
    if (null != azNode) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Resets the health state of all AZs to unhealthy.
   */
  @VisibleForTesting
  public void clearHealthState() {
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<Node> children = node.getChildren();
    for(Node n : children) {
      ((InnerNodeWithAZ) n).health = AZHealthMonitor.AZHealthState.UNHEALTHY;
    }
  }

  class AZStats {
    private double totalCapacity = 0;
    private double usedNonDfs = 0;
    private double usedDfs = 0;
    private double availableSpace = 0;

    public void updateStats(AZStats azStats1) {
      this.totalCapacity = azStats1.totalCapacity;
      this.usedNonDfs = azStats1.usedNonDfs;
      this.usedDfs = azStats1.usedDfs;
      this.availableSpace = azStats1.availableSpace;
    }
  }

  public Map<String, Map<String, Set<String>>> getAZHealthStateInfo() {
    InnerNodeImpl node = (InnerNodeImpl) super.getNode("/");
    List<Node> children = node.getChildren();
    Map<String, Map<String, Set<String>>> stateInfos = new HashMap<>();
    List<String> azs = AZExpressionManager.getInstance().getAZlist();
    for(Node n : children) {
      // Only unhealthy topology AZs get a service-state report, and configured AZs absent from the
      // topology are always included.
      if(((InnerNodeWithAZ) n).health.equals(AZHealthMonitor.AZHealthState.UNHEALTHY)) {
        Map<String, Set<String>> dnServiceState = AZHealthMonitor.getInstance().getAllDNServiceState(n.getName());
        stateInfos.put(n.getName().substring(1), dnServiceState);
      }
      azs.remove(n.getName().substring(1));
    }
    for(String azName : azs) {
      Map<String, Set<String>> dnServiceState = AZHealthMonitor.getInstance().getAllDNServiceState(azName);
      stateInfos.put(azName, dnServiceState);
    }
    return stateInfos;
  }
}
