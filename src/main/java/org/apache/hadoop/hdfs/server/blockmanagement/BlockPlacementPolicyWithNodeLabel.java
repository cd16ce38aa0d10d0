/*
 * Places and prunes HDFS block replicas so they land on datanodes picked by a label expression
 * that is stored as an extended attribute of the file. The chooseTarget entry points look up the
 * path's xattrs, parse the expression and switch a per-thread NodeSelectorWrapper into label or
 * origin mode before handing over to the inherited algorithm. That algorithm calls back into
 * chooseTargetInOrder and chooseDataNode, which ask the wrapper, so the mode has to be set before
 * the call to super. In label mode replicas are spread over the expression's replica policies in
 * order, and each policy's fallback (NONE, NEXT or GLOBAL) decides where replicas it cannot place
 * go. verifyBlockPlacement and chooseReplicasToDelete use the same per-policy accounting to judge
 * existing replicas and to pick excess ones.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.nodelabel.BitMap;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.nodelabel.NodeLabelFallBack;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.annotations.VisibleForTesting;

/**
 * Extends the default policy and overrides only the node-picking hooks, so rack spreading,
 * storage-type and staleness checks of the parent still apply to the label-filtered nodes.
 */
public class BlockPlacementPolicyWithNodeLabel extends BlockPlacementPolicyDefault {
  public final static Logger LOG =
      LoggerFactory.getLogger(BlockPlacementPolicyWithNodeLabel.class);
  /**
   * Used as the typed argument to toArray when collecting replicas that match no policy.
   */
  public static final DatanodeInfo[] EMPTY_DATANODEINFO_ARRAY = {};

  public final static String LABEL_EXPRESSION_XATTR_NAME =
      LabelExpression.LABEL_EXPRESSION_XATTR_NAME;

  /**
   * Built in initialize; mode, expression, fallback flag and node bitmap it holds are kept per
   * thread, while topology and label manager are shared.
   */
  private NodeSelectorWrapper nodeSelector;

  /**
   * Keeps the label-to-node bitmaps and is told of datanodes joining and leaving through addNode
   * and removeNode.
   */
  private NodeLabelManager nodelabelManager;

  /**
   * Volatile so a lookup installed on one thread is seen by placement threads; getXAttrs reads it
   * once into a local so a concurrent reset to null cannot slip in between the check and the call.
   */
  private volatile Function<String, Map<String, XAttr>> xAttrLookup;

  protected BlockPlacementPolicyWithNodeLabel() {}

  @Override
  public void initialize(Configuration conf, FSClusterStats stats,
      NetworkTopology clusterMap, Host2NodesMap host2datanodeMap) {
    // The parent is initialised first so its topology and host map fields are in place before the
    // label components are built on the same objects.
    super.initialize(conf, stats, clusterMap, host2datanodeMap);
    try {
      nodelabelManager = new NodeLabelManager(conf, clusterMap, host2datanodeMap);
    } catch (IOException e) {
      LOG.error("Error in create NodeLabelManager instance: ",e);
      // initialize declares no checked exception, so a failure to build the label manager is
      // rethrown unchecked and placement never runs without one.
      throw new RuntimeException(e);
    }
    nodeSelector = new NodeSelectorWrapper(clusterMap, nodelabelManager);
    setxAttributeforNodeLabel(conf);
  }

  //make sure the label expression xattr is passed to block placement
  private void setxAttributeforNodeLabel(Configuration conf) {
    // Set on the shared Configuration, so later readers of the same conf see the flag.
    conf.setBoolean("dfs.namenode.blocklocation.with.path", true);

    // Entry in "name:true" form for the comma-separated xattr list.
    String kv = LabelExpression.LABEL_EXPRESSION_XATTR_NAME + ":true";
    String xattrVal = conf.get("dfs.block.placement.xattr.list");

    if(StringUtils.isEmpty(xattrVal)){
      xattrVal = kv;
    } else {
      // A substring test keeps the entry from being added twice; an existing list "a:true" becomes
      // "a:true,<name>:true" on the first call and is left alone on later calls.
      if (StringUtils.contains(xattrVal,kv)) {
        // The list already holds the entry, so the conf is not rewritten.
        return;
      } else {
        xattrVal = xattrVal + "," + kv;
      }
    }
    conf.set("dfs.block.placement.xattr.list",xattrVal);

  }


  /**
   * Gives the policy the label expression xattr of a path (NodeLabelXAttrPlugin); null for none.
   */
  public void setXAttrLookup(Function<String, Map<String, XAttr>> lookup) {
    this.xAttrLookup = lookup;
  }

  private Map<String, XAttr> getXAttrs(String src) {
    Function<String, Map<String, XAttr>> lookup = xAttrLookup;
    // Null here means no label expression, which leaves the selector in origin mode and gives the
    // parent's behaviour.
    return lookup == null || src == null ? null : lookup.apply(src);
  }

  @Override
  public DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosenNodes,
      boolean returnChosenNodes, Set<Node> excludedNodes, long blocksize,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {
    // Public entry point: fetches xattrs for src and allows GLOBAL fallback.
    return chooseTarget(src, numOfReplicas, writer, chosenNodes, returnChosenNodes,
        excludedNodes, blocksize, storagePolicy, flags, getXAttrs(src), false);
  }

  @Override
  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
      Node writer, Set<Node> excludedNodes, long blocksize,
      List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
      EnumSet<AddBlockFlag> flags) {
    // Favoured-node entry point; it also reads the xattrs for src.
    return chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize,
        favoredNodes, storagePolicy, flags, getXAttrs(src));
  }

  public DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosenNodes,
      boolean returnChosenNodes, Set<Node> excludedNodes, long blocksize,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
      Map<String, XAttr> xAttrs, boolean disableFallback) {


    // Null when the xattrs are absent, lack the label key, or the helper yields no expression.
    LabelExpression expression = getLabelExpression(xAttrs);

    if (LOG.isDebugEnabled()) {
      String writerName = writer==null?"null":writer.getName();
      LOG.debug("Choosing target for " + src
          + ". Required replicas are: " + numOfReplicas
          + "; src machine is:" + writerName
          + "; chosen Nodes are: " + chosenNodes
          + "; excluded Nodes are :" + excludedNodes
          + "; block size is " + blocksize
          + "; storage policy: " + storagePolicy
          + "; label expression: " + (expression!=null?expression:"")
      );
    }
    // The flag lives in a ThreadLocal, so it is set on every call; otherwise a value left by an
    // earlier call on this thread would apply.
    nodeSelector.setFallbackDisabled(disableFallback);
    // Must precede super.chooseTarget, because the parent calls back into chooseTargetInOrder and
    // chooseDataNode, which read this thread's mode.
    setNodeSelectorMode(expression);

    return super.chooseTarget(src, numOfReplicas, writer, chosenNodes,
        returnChosenNodes, excludedNodes, blocksize, storagePolicy, flags);
  }


  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
      Node writer, Set<Node> excludedNodes, long blocksize,
      List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
      EnumSet<AddBlockFlag> flags, Map<String, XAttr> xAttrs) {

    LabelExpression expression = getLabelExpression(xAttrs);

    if (LOG.isDebugEnabled()) {
      String writerName = writer==null?"null":writer.getName();
      LOG.debug("Choosing target by passing favored Nodes : "
          + " Required replicas are: " + numOfReplicas
          + "; src machine is:" + writerName
          + "; Favored Nodes are: " + favoredNodes
          + "; excluded Nodes are :" + excludedNodes
          + "; block size is " + blocksize
          + "; storage policy: " + storagePolicy
          + "; label expression: " + (expression!=null?expression:"")
      );
    }

    // The favoured-node path has no disable option, so GLOBAL fallback is allowed here.
    nodeSelector.setFallbackDisabled(false);
    // As in the other overload, the mode is fixed before the parent starts calling the overridden
    // hooks.
    setNodeSelectorMode(expression);

    return super.chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize,
        favoredNodes, storagePolicy, flags);
  }

  /**
   * Get label expression from file's extended attributes
   */
  private LabelExpression getLabelExpression(Map<String,XAttr> xAttrs) {
    LabelExpression expression = null;
    // Null or empty xattrs give a null expression, which callers treat as "no labels".
    if (xAttrs != null && !xAttrs.isEmpty()) {
      XAttr xAttr = xAttrs.get(LABEL_EXPRESSION_XATTR_NAME);
      expression = LabelExpression.getIgnoreException(xAttr);
    }
    return expression;
  }

  private void setNodeSelectorMode(LabelExpression expression) {
    // The expression is stored even if toNodeLabelMode leaves the mode unchanged because no label
    // manager exists.
    if (expression != null) {
      nodeSelector.toNodeLabelMode();
      nodeSelector.setLabelExpression(expression);
    } else {
      nodeSelector.toOriginMode();
    }
  }

  @Override
  protected Node chooseTargetInOrder(int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, int maxNodesPerRack,
      List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
      boolean newBlock, EnumMap<StorageType, Integer> storageTypes)
      throws NotEnoughReplicasException {

    // Origin mode covers files without an expression and GLOBAL fallback retries, and runs the
    // parent's local, remote-rack, random order.
    if (nodeSelector.getMode() == BppMode.ORIGIN) {
      return super.chooseTargetInOrder(numOfReplicas, writer, excludedNodes,
          blocksize, maxNodesPerRack, results, avoidStaleNodes, newBlock,
          storageTypes);

    }

    // Label mode takes the expression saved on this thread by setNodeSelectorMode.
    return chooseTargetForLabelExpression(numOfReplicas, writer, excludedNodes,
        blocksize, maxNodesPerRack, results, avoidStaleNodes, newBlock,
        storageTypes, nodeSelector.getLabelExpression());
  }

  //choose on a rack other than the local machine's, null if none is found
  private DatanodeStorageInfo chooseRemoteRackSkipLocal(int numOfReplicas,
      DatanodeDescriptor localMachine, Set<Node> excludedNodes, long blocksize,
      int maxReplicasPerRack, List<DatanodeStorageInfo> results,
      boolean avoidStaleNodes, EnumMap<StorageType, Integer> storageTypes)
      throws NotEnoughReplicasException {
    try {
      // A scope starting with "~" excludes that network location in NetworkTopology, so only racks
      // other than the given machine's are searched.
      return chooseRandom(numOfReplicas, "~" + localMachine.getNetworkLocation(),
          excludedNodes, blocksize, maxReplicasPerRack, results,
          avoidStaleNodes, storageTypes);
    } catch (NotEnoughReplicasException e){
      // Running out of nodes here is not fatal; the caller goes on to random choice for the
      // replicas still needed.
      return null;
    }
  }

  @Override
  protected void chooseFavouredNodes(String src, int numOfReplicas,
      List<DatanodeDescriptor> favoredNodes,
      Set<Node> favoriteAndExcludedNodes, long blocksize, int maxNodesPerRack,
      List<DatanodeStorageInfo> results, boolean avoidStaleNodes,
      EnumMap<StorageType, Integer> storageTypes) throws NotEnoughReplicasException{
    // Loads the bitmap of the whole expression into this thread's context, so favoured nodes are
    // checked against every node the expression allows and not against one policy's set left by an
    // earlier call.
    nodeSelector.useLabelExpression(nodeSelector.getLabelExpression());
    super.chooseFavouredNodes(src, numOfReplicas, favoredNodes,
        favoriteAndExcludedNodes, blocksize, maxNodesPerRack, results,
        avoidStaleNodes, storageTypes);
  }

  @Override
  protected DatanodeDescriptor
  chooseDataNode(final String scope, final Collection<Node> excludedNode) {
    // Every random pick of the parent goes through the wrapper, which draws from the topology or
    // from the label bitmap depending on this thread's mode.
    return nodeSelector.chooseRandom(scope, excludedNode);
  }

  @Override
  protected DatanodeDescriptor
  chooseDataNode(final String scope, final Collection<Node> excludedNode, StorageType type) {
    // The storage type is not passed on; the selector picks by scope and exclusions only, and the
    // parent's later storage checks apply.
    return nodeSelector.chooseRandom(scope, excludedNode);
  }

  public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs,
      int numberOfReplicas,
      long blockSize, BlockStoragePolicy
      storagePolicy, Map<String, XAttr> xAttrs, boolean strictVerify) {

    if (locs == null) {
      // A null location list is treated as no replicas: zero racks, and every policy finds
      // nothing.
      locs = DatanodeDescriptor.EMPTY_ARRAY;
    }
    // At most one rack per replica can be asked for: a multi-rack cluster with one replica gives
    // min(2, 1) = 1.
    int minRacks = clusterMap.hasClusterEverBeenMultiRack() ? 2 : 1;
    minRacks = Math.min(minRacks, numberOfReplicas);
    // Count locations on different racks.
    Set<String> racks = new TreeSet<>();
    for (DatanodeInfo dn : locs) {
      racks.add(dn.getNetworkLocation());
    }
    // Rack-only status, returned as is when no expression or no replica policies exist.
    BlockPlacementStatusDefault defaultStatus = new BlockPlacementStatusDefault(
        racks.size(), minRacks, clusterMap.getNumOfRacks());

    LabelExpression expression = getLabelExpression(xAttrs);
    if (expression == null || expression.getReplicaPolicies()==null) {
      return defaultStatus;
    }

    // Verification switches this thread to label mode and loads the whole expression so the rack
    // count below covers only the expression's nodes.
    nodeSelector.toNodeLabelMode();
    nodeSelector.useLabelExpression(expression);
    // If the expression's nodes sit on one rack or none, two racks can never be reached, so one
    // rack is required.
    if (nodeSelector.countNumOfRacks()<=1) {
      minRacks=1;
    }
    if (strictVerify) {
      // Strict checking does the per-policy replica accounting; the other branch keeps only the
      // rack figures and the expression.
      return makeNodeLabelVerifyStatus(locs, numberOfReplicas, expression,
          minRacks, racks, true);
    } else {

      return new BlockPlacementStatusNodeLabel(expression, numberOfReplicas,
          null, null, null, null, null, racks.size(), minRacks,
          clusterMap.getNumOfRacks(), false);
    }
  }

  /**
   * Walks the policies in order; each policy claims the still unclaimed locations it contains, so
   * a location counts for the first matching policy only. It returns how many replicas are still
   * missing, the policies with too many or too few, the matches per policy and the locations no
   * policy claimed.
   */
  BlockPlacementStatus makeNodeLabelVerifyStatus(DatanodeInfo[] locs,
      int numberOfReplicas, LabelExpression expression, int minRacks,
      Set<String> racks, boolean strictVerify) {

    List<ReplicaPolicy> ps = expression.getReplicaPolicies();
    int policyCount = ps.size();
    int[] numOfReplicasForEachPolicy = new int[policyCount];
    int[] numOfAvailableNode = new int[policyCount];
    // If fewer locations exist than replicas wanted, only the existing ones count toward the
    // missing total.
    int remainNumOfReplicas = Math.min(numberOfReplicas, locs.length);
    DatanodeInfo[] dnNotInRange = new DatanodeInfo[0];

    List<DatanodeInfo> copy = new ArrayList<>();
    List<Node> excluded = new ArrayList<>();
    List<List<DatanodeInfo>> matchList = new ArrayList<>();
    List<Integer> excessIndex = new ArrayList<>();
    List<Integer> notEnoughIndex = new ArrayList<>();


    int globalFallback = 0;
    int nextFallback = 0;
    int totalReplicaNum = 0;

    // copy shrinks as policies claim locations; excluded keeps them all so the available-node
    // counts below skip nodes that already hold a replica.
    for (DatanodeInfo loc : locs) {
      copy.add(loc);
      excluded.add(loc);
    }

    for (int i = 0; i < policyCount; i++) {
      matchList.add(i, new ArrayList<DatanodeInfo>());
      ReplicaPolicy p = ps.get(i);
      nodeSelector.useReplicaPolicy(p);
      // Counted in this policy's node set, excluding every current location.
      numOfAvailableNode[i] = nodeSelector.countNumOfAvailableNodes("", excluded);
      //skip if no datanode left
      if (copy.size() <= 0) {
        break;
      }

      //count matched replicas
      Iterator<DatanodeInfo> itr = copy.iterator();
      while(itr.hasNext()) {
        DatanodeInfo dn = itr.next();
        if (nodeSelector.contains(dn)) {
          matchList.get(i).add(dn);

          itr.remove();
          numOfReplicasForEachPolicy[i]++;
        }
      }

      //calc remainNumOfReplicas
      if (remainNumOfReplicas <= 0) {
        continue;
      }

      int targetNumForRP;
      if (i == policyCount-1) {
        // The last policy takes whatever the earlier policies did not ask for: numberOfReplicas 3
        // with an earlier policy of 2 leaves 1, and a negative result is clamped to 0.
        targetNumForRP = numberOfReplicas - totalReplicaNum;
        targetNumForRP = (targetNumForRP<0)?0:targetNumForRP;
      } else {
        targetNumForRP = p.getNumOfReplica();
        totalReplicaNum+=targetNumForRP;
      }
      // Shortfall of this policy, including replicas a NEXT fallback passed from the previous
      // policy; a negative value is a surplus.
      int replicaGap = targetNumForRP + nextFallback - numOfReplicasForEachPolicy[i];

      if (replicaGap >= 0) {
        remainNumOfReplicas -= numOfReplicasForEachPolicy[i];

        // No free node in this policy's set, so the whole shortfall is handed to the fallback.
        if (numOfAvailableNode[i] <= 0) {
          switch (p.getFallbackPolicy()) {
            case NONE :
              nextFallback = 0;
              break;
            case NEXT :
              nextFallback = replicaGap;
              break;
            case GLOBAL:
              globalFallback += replicaGap;
              nextFallback = 0;
              break;
          }
        } else {
          // Only the part of the shortfall that free nodes cannot cover falls back: a gap of 3
          // with 1 free node gives 2.
          int fallback = replicaGap - numOfAvailableNode[i];
          fallback = (fallback>0)?fallback:0;

          switch (p.getFallbackPolicy()) {
            case NONE :
              nextFallback = 0;
              break;
            case NEXT :
              nextFallback = fallback;
              break;
            case GLOBAL:
              globalFallback += fallback;
              nextFallback = 0;
              break;
          }

          //record datanode not enough error information
          if (replicaGap > 0) {
            notEnoughIndex.add(i);
          }

        }

      } else {
        //more replicas than the policy needs
        remainNumOfReplicas -= (targetNumForRP + nextFallback);
        replicaGap = Math.abs(replicaGap);
        if (replicaGap > 0) {
          globalFallback -= replicaGap;
          excessIndex.add(i);
        }

        nextFallback = 0;
      }



    }

    // Locations no policy claimed are kept apart; they are the ones that can satisfy GLOBAL
    // fallback.
    if (copy.size()>0) {
      dnNotInRange = copy.toArray(EMPTY_DATANODEINFO_ARRAY);
    }

    ReplicaPolicy lastPolicy = ps.get(policyCount-1);
    // A NEXT fallback from the last policy has no next policy, so it is added to the global
    // fallback.
    if (lastPolicy.getFallbackPolicy() == NodeLabelFallBack.NEXT) {
      globalFallback+=nextFallback;
    }
    // Global fallback replicas count as present up to the number of unclaimed locations:
    // globalFallback 2 with one such location lowers the missing count by 1.
    if (globalFallback>0 && remainNumOfReplicas>0) {
      int min = Math.min(dnNotInRange.length, globalFallback);
      min = (min>0)?min:0;
      remainNumOfReplicas-=min;
    }

    return new BlockPlacementStatusNodeLabel(expression, remainNumOfReplicas,
        excessIndex, notEnoughIndex, numOfReplicasForEachPolicy, matchList,
        dnNotInRange, racks.size(), minRacks, clusterMap.getNumOfRacks(),
        strictVerify);

  }


  public List<DatanodeStorageInfo> chooseReplicasToDelete(
      Collection<DatanodeStorageInfo> availableReplicas,
      Collection<DatanodeStorageInfo> delCandidates,
      int expectedNumOfReplicas,
      List<StorageType> excessTypes,
      DatanodeDescriptor addedNode,
      DatanodeDescriptor delNodeHint,
      Map<String, XAttr> xAttrs) {

    // The excess replicas chosen so far; the loop below stops once it holds available minus
    // expected entries.
    List<DatanodeStorageInfo> excessReplicas = new ArrayList<>();

    Map<String, List<DatanodeStorageInfo>> rackMap =
        new HashMap<>();
    List<DatanodeStorageInfo> moreThanOne = new ArrayList<>();
    List<DatanodeStorageInfo> exactlyOne = new ArrayList<>();

    List<DatanodeStorageInfo> noMatchExpressionDn = new ArrayList<>();
    List<DatanodeStorageInfo> matchExpressionDn = new ArrayList<>();

    List<ReplicaPolicy> policies = null;



    // split nodes by rack
    splitNodesWithRack(availableReplicas, rackMap, moreThanOne, exactlyOne);

    LabelExpression labelExpression = getLabelExpression(xAttrs);
    // Also switches this thread's selector mode, since the label-aware choosers call contains on
    // it.
    setNodeSelectorMode(labelExpression);


    if (labelExpression != null) {
      policies = labelExpression.getReplicaPolicies();
      // Splits replicas into those that no policy contains and those that some policy contains.
      getNoMatchExpressionDn(availableReplicas,policies, noMatchExpressionDn,
          matchExpressionDn);

      //prefer replicas that do not match the expression
      if (noMatchExpressionDn.size() != 0) {
        // Replicas outside every policy are removed first; matching replicas are considered only
        // when none are outside. The intersections are new lists, so the rack lists passed below
        // are filtered copies.
        moreThanOne = intersection(noMatchExpressionDn, moreThanOne);
        exactlyOne = intersection(noMatchExpressionDn, exactlyOne);
      } else {
        moreThanOne = intersection(matchExpressionDn, moreThanOne);
        exactlyOne = intersection(matchExpressionDn, exactlyOne);
      }

    }

    // pick one node to delete that favors the delete hint


    boolean firstOne = true;
    // The hint and added node are resolved among the available replicas; either is null if it
    // holds none of them.
    final DatanodeStorageInfo delNodeHintStorage =
        DatanodeStorageInfo.getDatanodeStorageInfo(availableReplicas, delNodeHint);
    final DatanodeStorageInfo addedNodeStorage =
        DatanodeStorageInfo.getDatanodeStorageInfo(availableReplicas, addedNode);

    // availableReplicas itself is not changed, so the count of picks drives the loop: 5 available
    // and 3 expected gives 2 picks.
    while (availableReplicas.size() - expectedNumOfReplicas > excessReplicas
        .size()) {
      final DatanodeStorageInfo cur;
      // The delete hint is considered only on the first pick.
      if (useDelHint(firstOne, delNodeHintStorage, addedNodeStorage,
          moreThanOne, excessTypes)) {
        cur = delNodeHintStorage;
      } else { // regular excessive replica removal

        if (labelExpression != null) {
          // With an expression the label-aware chooser is used; otherwise the inherited rack-based
          // one works on rackMap.
          cur = chooseReplicaToDelete((short) expectedNumOfReplicas, moreThanOne,
              exactlyOne, excessTypes, noMatchExpressionDn, matchExpressionDn,
              policies, availableReplicas);
        } else {
          cur = chooseReplicaToDelete(moreThanOne,
              exactlyOne, excessTypes, rackMap);
        }

      }
      firstOne = false;
      // Nothing left to choose, so the call returns fewer replicas than asked for.
      if (cur == null) {
        LOG.warn("No excess replica can be found. excessTypes: {}," +
                " moreThanOne: {}, exactlyOne: {}.", excessTypes, moreThanOne,
            exactlyOne);
        break;
      }

      // adjust rackmap, moreThanOne, and exactlyOne
      adjustSetsWithChosenReplica(rackMap, moreThanOne, exactlyOne, cur,
          noMatchExpressionDn,matchExpressionDn);

      excessReplicas.add(cur);
    }
    return excessReplicas;
  }



  /**
   * Adjust rackmap, moreThanOne and exactlyOne after removing replica on cur.
   * moreThanOne and exactlyOne will be updated.
   *
   * @param rackMap       a map from rack to replicas in the rack
   * @param moreThanOne   The List of replica nodes on rack which has more than
   *                      one replica
   * @param exactlyOne    The List of replica nodes on rack with only one replica
   * @param cur           current replica to remove
   * @param noMatchExpressionDn replicas not matching the label expression
   * @param matchExpressionDn   replicas matching the label expression
   */
  public void adjustSetsWithChosenReplica(
      final Map<String, List<DatanodeStorageInfo>> rackMap,
      final List<DatanodeStorageInfo> moreThanOne,
      final List<DatanodeStorageInfo> exactlyOne,
      final DatanodeStorageInfo cur,
      final List<DatanodeStorageInfo> noMatchExpressionDn,
      final List<DatanodeStorageInfo> matchExpressionDn) {

    // The rack of cur is expected to be in rackMap, as cur comes from the same replicas the map
    // was built from.
    final String rack = getRack(cur.getDatanodeDescriptor());
    final List<DatanodeStorageInfo> storages = rackMap.get(rack);
    storages.remove(cur);
    if (storages.isEmpty()) {
      rackMap.remove(rack);
    }
    // If cur was on a rack with several replicas and only one now remains there, the survivor no
    // longer shares a rack and moves to exactlyOne.
    if (moreThanOne.remove(cur)) {
      if (storages.size() == 1) {
        final DatanodeStorageInfo remaining = storages.get(0);
        moreThanOne.remove(remaining);
        exactlyOne.add(remaining);
      }
    } else {
      exactlyOne.remove(cur);
    }

    // Keeps the label lists in step so a removed replica is not picked again from them.
    if (noMatchExpressionDn != null) {
      if (!noMatchExpressionDn.remove(cur)) {
        matchExpressionDn.remove(cur);
      }
    }
  }

  @VisibleForTesting
  public DatanodeStorageInfo chooseReplicaToDelete(short replicationFactor,
      Collection<DatanodeStorageInfo> moreThanone, //including not match expre
      Collection<DatanodeStorageInfo> exactlyOne,
      List<StorageType> excessTypes,
      List<DatanodeStorageInfo> noMatchExpression, //no matched exp
      List<DatanodeStorageInfo> matchExpression,
      List<ReplicaPolicy> policies,
      Iterable<DatanodeStorageInfo> candidates) {

    // Nodes whose last heartbeat is older than this threshold are preferred for deletion in the
    // final tie-break.
    long oldestHeartbeat =
        Time.monotonicNow() - heartbeatInterval * tolerateHeartbeatMultiplier;
    DatanodeStorageInfo oldestHeartbeatStorage = null;
    long minSpace = Long.MAX_VALUE;
    DatanodeStorageInfo minSpaceStorage = null;

    //pickup replicas which does not meet labelExpression
    Collection<DatanodeStorageInfo> dnCollection =
        pickupReplicaSet(noMatchExpression,matchExpression);

    if (dnCollection.size()>1) {
      //pickup replicas on racks with more than one replica,
      //then those which meet the excessType
      dnCollection = pickupReplicaSet(moreThanone, exactlyOne);

      List<DatanodeStorageInfo> excessTypesDn = new ArrayList<>();
      List<DatanodeStorageInfo> unExcessTypesDn = new ArrayList<>();

      for (DatanodeStorageInfo storage : dnCollection) {
        if (excessTypes.contains(storage.getStorageType())) {
          excessTypesDn.add(storage);
        } else {
          unExcessTypesDn.add(storage);
        }
      }

      // Among those, replicas of a storage type that is in excess are preferred.
      dnCollection = pickupReplicaSet(excessTypesDn, unExcessTypesDn);


      if (dnCollection.size()>1) {

        // Gives each candidate the surplus of the first policy that contains it, so replicas of
        // the most over-full policy are kept as candidates.
        Map<DatanodeStorageInfo, Integer> excessRepNumFrontToBack =
            calcRepNumFrontToBack(replicationFactor, candidates, policies);
        //pick up dn with hightest excess replica number

        Collection<DatanodeStorageInfo> highestRepNum =
            getHighestRepNum(excessRepNumFrontToBack, dnCollection);

        dnCollection = highestRepNum;

        if (dnCollection.size()>1) {

          //calc by back to front policy
          highestRepNum = calcRepNumBackToFront(replicationFactor,
              candidates, policies, dnCollection);

          dnCollection = highestRepNum;

          //oldest heartbeat, or least free space
          if (dnCollection.size()>1) {
            // Still tied: one scan tracks both the oldest heartbeat past the threshold and the
            // least free space.
            for (DatanodeStorageInfo storage : dnCollection) {
              final DatanodeDescriptor node = storage.getDatanodeDescriptor();
              final long free = node.getRemaining();
              final long lastHeartbeat = node.getLastUpdateMonotonic();
              if (lastHeartbeat < oldestHeartbeat) {
                oldestHeartbeat = lastHeartbeat;
                oldestHeartbeatStorage = storage;
              }
              if (minSpace > free) {
                minSpace = free;
                minSpaceStorage = storage;
              }
            }
          }
        }
      }
    }



    final DatanodeStorageInfo storage;
    // A single survivor wins; otherwise an old heartbeat comes before low free space, and null is
    // returned when nothing is left to choose.
    if (dnCollection.size()==1) {
      storage = dnCollection.iterator().next();
    } else if (oldestHeartbeatStorage != null) {
      storage = oldestHeartbeatStorage;
    } else if (minSpaceStorage != null) {
      storage = minSpaceStorage;
    } else {
      return null;
    }
    // One entry of the chosen type is removed so the next pick no longer counts it as in excess.
    excessTypes.remove(storage.getStorageType());
    return storage;
  }

  /**
   * Policies claim storages from last to first; the first policy found holding more replicas than
   * its count narrows dnCollection to the members it contains, and dnCollection is returned
   * unchanged if no such policy overlaps it.
   */
  private Collection<DatanodeStorageInfo> calcRepNumBackToFront(int replicas,
      Iterable<DatanodeStorageInfo> storages,
      List<ReplicaPolicy> policies,
      Collection<DatanodeStorageInfo> dnCollection) {
    List<DatanodeStorageInfo> results = new ArrayList<>();
    Iterator<DatanodeStorageInfo> iterator = storages.iterator();
    while (iterator.hasNext()) {
      results.add(iterator.next());
    }

    List<DatanodeStorageInfo> targets = new ArrayList<>();

    List<DatanodeStorageInfo> copy = new ArrayList<>(results);

    int[] policyNumOfReplica = new int[policies.size()];
    for (int i=policies.size()-1; i>=0; i--) {
      nodeSelector.useReplicaPolicy(policies.get(i));
      List<DatanodeStorageInfo> selected = new ArrayList<>();
      for (DatanodeStorageInfo dn : copy) {
        if (nodeSelector.contains(dn.getDatanodeDescriptor())) {
          selected.add(dn);
        }
      }
      // Surplus of this policy: 3 storages with a count of 2 gives 1.
      policyNumOfReplica[i] = selected.size() - policies.get(i).getNumOfReplica();
      if (policyNumOfReplica[i] > 0) {
        for (DatanodeStorageInfo datanodeStorageInfo : dnCollection) {
          if (nodeSelector.contains(datanodeStorageInfo.getDatanodeDescriptor())) {
            targets.add(datanodeStorageInfo);
          }
        }
        if (targets.size() > 0) {
          return targets;
        }
      }
      // Claimed storages are not seen by earlier policies, so overlapping node sets are split in
      // back-to-front order here.
      copy.removeAll(selected);
    }

    return dnCollection;

  }


  /**
   * Finds the largest surplus among dnCollection and keeps every storage that has it; a 0 maximum
   * keeps all storages mapped to 0.
   */
  private Collection<DatanodeStorageInfo> getHighestRepNum(Map<DatanodeStorageInfo,
      Integer> dnToRepNum,
      Collection<DatanodeStorageInfo> dnCollection) {
    int highestRepNum = 0;
    for (DatanodeStorageInfo datanodeStorageInfo : dnCollection) {
      if (dnToRepNum.containsKey(datanodeStorageInfo)) {
        if (dnToRepNum.get(datanodeStorageInfo) > highestRepNum) {
          highestRepNum = dnToRepNum.get(datanodeStorageInfo);
        }
      }
    }

    List<DatanodeStorageInfo> results = new ArrayList<>();

    for (DatanodeStorageInfo datanodeStorageInfo : dnCollection) {
      // Each storage in dnCollection comes from the candidates, which calcRepNumFrontToBack maps
      // in full, so the lookup finds a value to unbox.
      if (dnToRepNum.get(datanodeStorageInfo) == highestRepNum) {
        results.add(datanodeStorageInfo);
      }
    }
    return results;
  }

  /**
   * Policies claim storages in order; every storage a policy claims is mapped to that policy's
   * surplus, clamped at 0, and storages no policy claims are mapped to 0. A policy of 2 holding 3
   * storages maps each of them to 1.
   */
  private Map<DatanodeStorageInfo, Integer> calcRepNumFrontToBack
      (int replicas, Iterable<DatanodeStorageInfo> storages, List<ReplicaPolicy> policies) {
    List<DatanodeStorageInfo> results = new ArrayList<>();
    Iterator<DatanodeStorageInfo> iterator = storages.iterator();
    while (iterator.hasNext()) {
      results.add(iterator.next());
    }

    Map<DatanodeStorageInfo, Integer> dnToExcessRep = new HashMap<>(results.size());

    List<DatanodeStorageInfo> copy = new ArrayList<>(results);

    int[] policyNumOfReplica = new int[policies.size()];
    for (int i=0; i<policies.size(); i++) {
      nodeSelector.useReplicaPolicy(policies.get(i));
      List<DatanodeStorageInfo> selected = new ArrayList<>();
      for (DatanodeStorageInfo dn : copy) {
        if (nodeSelector.contains(dn.getDatanodeDescriptor())) {
          selected.add(dn);
        }
      }
      policyNumOfReplica[i] = selected.size() - policies.get(i).getNumOfReplica();
      if (policyNumOfReplica[i] < 0) {
        policyNumOfReplica[i] = 0;
      }
      for (DatanodeStorageInfo dn : selected) {
        dnToExcessRep.put(dn, policyNumOfReplica[i]);
      }
      copy.removeAll(selected);
    }
    if (copy.size()>0) {
      for (DatanodeStorageInfo dn : copy) {
        dnToExcessRep.put(dn, 0);
      }
    }

    return dnToExcessRep;

  }

  protected Collection<DatanodeStorageInfo> pickupReplicaSet(
      Collection<DatanodeStorageInfo> first, Collection<DatanodeStorageInfo> second) {
    // The first collection is preferred whenever it has any members.
    return first.isEmpty() ? second : first;
  }

  /**
   * Determine whether the delete hint should be used.
   */
  @VisibleForTesting
  static boolean useDelHint(
      boolean isFirst,
      DatanodeStorageInfo delHint,
      DatanodeStorageInfo added,
      List<DatanodeStorageInfo> moreThan1Racks,
      List<StorageType> excessTypes) {


    // The hint is weighed only once, and only if its storage type is one in excess.
    if (!isFirst) {
      return false; // only consider delHint for the first case
    } else if (delHint == null) {
      return false; // no delHint
    } else if (!excessTypes.contains(delHint.getStorageType())) {
      return false; // delHint storage type is not an excess type
    } else {
      // check if removing delHint reduces the number of racks
      if (moreThan1Racks.contains(delHint)) {
        return true; // delHint and some other nodes are under the same rack
      } else if (added != null && !moreThan1Racks.contains(added)) {
        return true; // the added node adds a new rack
      }
      return false; // removing delHint reduces the number of racks;
    }
  }

  /**
   * Fills the two lists by whether any replica policy contains each candidate's datanode;
   * matchExpressionDn is cleared first, while noMatchExpressionDn is only appended to.
   */
  private void getNoMatchExpressionDn(Collection<DatanodeStorageInfo> candidates,
      List<ReplicaPolicy> policies,
      List<DatanodeStorageInfo> noMatchExpressionDn,
      List<DatanodeStorageInfo> matchExpressionDn) {
    //mark candidates matched by any replica policy
    boolean[] dnBit = new boolean[candidates.size()];
    // Bits are indexed by iteration position, so the candidates must iterate in the same order on
    // every pass.
    for (int i=0; i<policies.size(); i++) {
      nodeSelector.useReplicaPolicy(policies.get(i));
      int index = 0;
      for (DatanodeStorageInfo dn : candidates) {
        if (nodeSelector.contains(dn.getDatanodeDescriptor())) {
          dnBit[index] = true;
        }
        index++;
      }
    }

    int index = 0;
    matchExpressionDn.clear();
    for (DatanodeStorageInfo dn : candidates) {
      if (!dnBit[index]) {
        noMatchExpressionDn.add(dn);
      } else {
        matchExpressionDn.add(dn);
      }
      index++;
    }
  }

  public void splitNodesWithRack(Iterable<DatanodeStorageInfo> storages,
      Map<String, List<DatanodeStorageInfo>> rackMap,
      List<DatanodeStorageInfo> moreThanOne,
      List<DatanodeStorageInfo> exactlyOne) {
    // Groups storages by rack name, creating a list for a rack the first time it is seen.
    for (DatanodeStorageInfo s : storages) {
      String rackName = getRack(s.getDatanodeDescriptor());
      List<DatanodeStorageInfo> storageList = rackMap.get(rackName);
      if (storageList == null) {
        storageList = new ArrayList<>();
        rackMap.put(rackName, storageList);
      }
      storageList.add(s);
    }

    // split nodes into two sets
    for (List<DatanodeStorageInfo> storageList : rackMap.values()) {
      // A rack with one replica goes to exactlyOne, one with several puts all of them in
      // moreThanOne.
      if (storageList.size() == 1) {
        exactlyOne.add(storageList.get(0));
      } else {
        moreThanOne.addAll(storageList);
      }
    }
  }

  /**
   * Keeps listA's order; each contains call scans listB, so the cost grows with the product of the
   * two sizes.
   */
  private List<DatanodeStorageInfo> intersection(List<DatanodeStorageInfo> listA,
      List<DatanodeStorageInfo> listB) {
    List<DatanodeStorageInfo> results = new ArrayList<>();
    for (DatanodeStorageInfo datanodeStorageInfo : listA) {
      if (listB.contains(datanodeStorageInfo)) {
        results.add(datanodeStorageInfo);
      }
    }
    return results;
  }


  /**
   * Each constant carries the selector strategy; the wrapper calls through mode.get().selector, so
   * switching mode switches the whole node source.
   */
  enum BppMode {
    /**
     * Forwards every query to the network topology unchanged.
     */
    ORIGIN(new NodeSelector() {
      @Override
      public DatanodeDescriptor
      chooseRandom(NodeSelectContext c, final String scope, final Collection<Node> excludedNodes) {
        return (DatanodeDescriptor)c.netTopo.chooseRandom(scope, excludedNodes);
      }

      @Override
      public int countNumOfAvailableNodes(NodeSelectContext c, final String scope,
          final Collection<Node> excludedNodes) {
        return c.netTopo.countNumOfAvailableNodes(scope, excludedNodes);
      }

      @Override
      public int countNumOfRacks(NodeSelectContext c) {
        return c.netTopo.getNumOfRacks();
      }

      @Override
      public List<Node> getLeaves(NodeSelectContext c, String scope) {
        return c.netTopo.getLeaves(scope);
      }

      @Override
      public boolean contains(NodeSelectContext c, Node node) {
        return c.netTopo.contains(node);
      }
    }),
    /**
     * Restricts every query to the nodes in the thread's bitmap intersected with the nodes under
     * the scope.
     */
    NODELABEL(new NodeSelector() {
      @Override
      public DatanodeDescriptor
      chooseRandom(NodeSelectContext c, final String scope, final Collection<Node> excludedNodes) {
        // A null bitmap, left when no set was loaded or the label lookup failed, yields no node,
        // zero counts and no membership.
        if (c.bitMap == null) {
          return null;
        }
        BitMap scopeMap = c.nodelabelManager.getScopeNodeMap(scope);
        BitMap result = c.bitMap.and(scopeMap);
        return c.nodelabelManager.chooseRandom(result, excludedNodes);
      }

      @Override
      public int countNumOfAvailableNodes(NodeSelectContext c, final String scope,
          final Collection<Node> excludedNodes) {

        if (c.bitMap == null) {
          return 0;
        }

        BitMap scopeMap = c.nodelabelManager.getScopeNodeMap(scope);
        BitMap result = c.bitMap.and(scopeMap);
        return c.nodelabelManager.countNumOfAvailableNodes(result, excludedNodes);
      }

      @Override
      public int countNumOfRacks(NodeSelectContext c) {
        if (c.bitMap == null) {
          return 0;
        }
        // Racks are counted from the expression string and bitmap stored by the last
        // useLabelExpression call.
        return c.nodelabelManager.countNumOfRacks(c.expression, c.bitMap);
      }

      @Override
      public List<Node> getLeaves(NodeSelectContext c, String scope) {
        if (c.bitMap == null) {
          return null;
        }
        BitMap scopeMap = c.nodelabelManager.getScopeNodeMap(scope);
        BitMap result = c.bitMap.and(scopeMap);
        return c.nodelabelManager.getNodeList(result);
      }

      @Override
      public boolean contains(NodeSelectContext c, Node node) {
        if (c.bitMap == null) {
          return false;
        }
        return c.nodelabelManager.contains(c.bitMap, node);
      }
    })
    ;

    final NodeSelector selector;

    BppMode(NodeSelector selector) {
      this.selector = selector;
    }
  }

  /**
   * Strategy behind BppMode; every method gets the calling thread's context.
   */
  interface NodeSelector {
    DatanodeDescriptor
    chooseRandom(NodeSelectContext c, String scope, Collection<Node> excludedNodes);

    int countNumOfAvailableNodes(NodeSelectContext c, String scope,
        Collection<Node> excludedNodes);
    int countNumOfRacks(NodeSelectContext c);
    List<Node> getLeaves(NodeSelectContext c, String scope);
    boolean contains(NodeSelectContext c, Node node);
  }

  /**
   * Per-thread selection state; netTopo and nodelabelManager are copied in from the wrapper on
   * each read.
   */
  static class NodeSelectContext {
    NetworkTopology netTopo;
    String expression;
    /**
     * Replaced by each useLabelExpression or useReplicaPolicy call, so it reflects only the most
     * recent policy or expression loaded on this thread.
     */
    BitMap bitMap; //set by useLabelExpression or useReplicaPolicy
    NodeLabelManager nodelabelManager;
  }

  /**
   * Routes node queries to the strategy of the calling thread's mode; all selection state lives in
   * ThreadLocals, so a thread's mode and bitmap are not seen by other threads.
   */
  static class NodeSelectorWrapper {
    private NetworkTopology netTopo;
    private NodeLabelManager nodelabelManager;
    /**
     * Every thread starts in origin mode until a placement call switches it.
     */
    private ThreadLocal<BppMode> mode = new ThreadLocal<BppMode>() {
      @Override
      protected BppMode
      initialValue() {
        return BppMode.ORIGIN;
      }

      public String toString() {
        return super.get().toString();
      }

    };
    /**
     * No initial value, so a thread that never set an expression gets null.
     */
    private ThreadLocal<LabelExpression> expression = new ThreadLocal<LabelExpression>(){
      public String toString() {
        return super.get().toString();
      }
    };
    private ThreadLocal<Boolean> disableFallback = new ThreadLocal<Boolean>(){
      @Override
      protected Boolean initialValue() {
        return false;
      }

      public String toString() {
        return super.get().toString();
      }
    };

    /**
     * Creates a context on a thread's first access and refreshes the shared references on every
     * access, so reinitialize reaches contexts made earlier.
     */
    private ThreadLocal<NodeSelectContext> context = new ThreadLocal<NodeSelectContext>(){
      public NodeSelectContext get() {
        NodeSelectContext ret = super.get();
        if (ret == null) {
          NodeSelectContext ctx = new NodeSelectContext();
          set(ctx);
          ret = ctx;
        }
        ret.netTopo = netTopo;
        ret.nodelabelManager = nodelabelManager;
        return ret;
      }
    };
    public NodeSelectorWrapper(NetworkTopology topo, NodeLabelManager nodelabelManager) {
      this.netTopo = topo;
      this.nodelabelManager = nodelabelManager;
      // Sets the constructing thread only; other threads get ORIGIN from initialValue.
      mode.set(BppMode.ORIGIN);
    }

    public LabelExpression getLabelExpression() {
      return expression.get();
    }

    public void setLabelExpression(LabelExpression expression) {
      this.expression.set(expression);
    }


    public void reinitialize(NetworkTopology topo, NodeLabelManager nodelabelManager) {
      this.netTopo = topo;
      this.nodelabelManager = nodelabelManager;
    }

    public void toOriginMode() {
      mode.set(BppMode.ORIGIN);
    }

    public void toNodeLabelMode() {
      // Without a label manager the mode is left as it was, so label queries are never routed to a
      // missing manager.
      if (context.get().nodelabelManager == null) {
        //Label system is disable
        return;
      }
      mode.set(BppMode.NODELABEL);
    }

   public BppMode getMode() {
      return mode.get();
    }

    public boolean isFallbackDisabled() {
      return disableFallback.get();
    }
    public void setFallbackDisabled(boolean disabled) {
      disableFallback.set(disabled);
    }

    public void useLabelExpression(LabelExpression expression) {
      NodeSelectContext c = context.get();
      if(c.nodelabelManager == null) {
        //Label system is disable
        return;
      }
      try {
        // The bitmap covers every node the whole expression allows; the expression string is kept
        // for countNumOfRacks.
        c.bitMap = c.nodelabelManager.getLabelExpressionMap(expression);
        c.expression = (expression==null)?null:expression.getExpression();
      } catch (InvalidLabelExpressionException e) {
        LOG.debug("Fail to get nodes from label expression: {}.", expression, e);
        // An invalid expression leaves a null bitmap, which makes label-mode queries find no
        // nodes.
        c.bitMap = null;
      }
    }

    public void useReplicaPolicy(ReplicaPolicy p) {
      if (context.get().nodelabelManager == null) {
        //Label system is disable
        return;
      }
      // Loading a policy implies label mode, so contains and chooseRandom consult the new bitmap.
      if (getMode() != BppMode.NODELABEL) {
        toNodeLabelMode();
      }
      NodeSelectContext c = context.get();
      try {
        c.bitMap = nodelabelManager.getReplicaPolicyNodeMap(p);
      } catch (InvalidLabelExpressionException e) {
        LOG.warn("fail to get node set from policy: " + p, e);
        // As with an invalid expression, a failed lookup leaves no nodes for this policy.
        c.bitMap = null;
      }
    }

    public DatanodeDescriptor
    chooseRandom(final String scope, final Collection<Node> excludedNodes) {
      return mode.get().selector.chooseRandom(context.get(), scope, excludedNodes);
    }

    public int countNumOfAvailableNodes(final String scope,
        final Collection<Node> excludedNodes) {
      return mode.get().selector.countNumOfAvailableNodes(context.get(), scope,
          excludedNodes);
    }

    public int countNumOfRacks() {
      return mode.get().selector.countNumOfRacks(context.get());
    }

    public List<Node> getLeaves(String scope) {
      return mode.get().selector.getLeaves(context.get(), scope);
    }

    public boolean contains(Node node) {
      return mode.get().selector.contains(context.get(), node);
    }

  }

  /**
   * Choose <i>numOfReplicas</i> data nodes for <i>writer</i>
   * to re-replicate a block with size <i>blocksize</i> with replica policies for label expression.
   * If not, return as many as we can.
   * Replicas a policy can not place are handled by its fallback policy.
   *
   * @param numOfReplicas  additional number of replicas wanted
   * @param writer         the writer's machine, null if not in the cluster
   * @param excludedNodes  datanodes that should not be considered targets
   * @param blocksize      size of the data to be written
   * @param maxNodesPerRack max nodes allowed per rack
   * @param results        the target nodes already chosen
   * @param avoidStaleNodes avoid stale nodes in replica choosing
   * @param newBlock       whether the block is new
   * @param storageTypes filter Node by storage type
   * @param expression     label expression holding the replica policies
   * @return local node of writer
   * @throws NotEnoughReplicasException if not found enough Replicas
   */
  private Node chooseTargetForLabelExpression(int numOfReplicas,
      Node writer,
      Set<Node> excludedNodes,
      long blocksize,
      int maxNodesPerRack,
      List<DatanodeStorageInfo> results,
      boolean avoidStaleNodes,
      boolean newBlock,
      EnumMap<StorageType, Integer> storageTypes,
      LabelExpression expression)
      throws NotEnoughReplicasException {

    // Position in the policy list; the policy p and its share advance together with it.
    int index = 0;

    int unsatisfiedNumOfReplica = 0; //replicas carried over to the next policy
    // Target counts replicas already chosen: 2 more wanted with 1 in results gives 3.
    int targetNumOfReplicas = numOfReplicas + results.size();

    List<ReplicaPolicy> policies = expression.getReplicaPolicies();
    // Shares are reduced by results each policy already contains, and the last policy absorbs any
    // remainder.
    int[] policyNumOfReplica =
        calculateRFsForEachPolicy(targetNumOfReplicas, results, policies);

    ReplicaPolicy p = policies.get(index);
    int curPolicyNumOfReplica = policyNumOfReplica[index];
    nodeSelector.useReplicaPolicy(p);

    // Slot 0 holds the writer's node if it is already among the results, slot 1 a result on
    // another rack.
    DatanodeDescriptor[] nodes = getLocalNode(writer, results);

    StringBuilder builder = new StringBuilder();
    while (true) {
      // A NONE policy cannot send replicas elsewhere, so its per-rack limit is the whole target,
      // letting all of them sit on one rack of its node set.
      int maxNodesPerRackInPolicy = (p.getFallbackPolicy() != NodeLabelFallBack.NONE)?
          maxNodesPerRack : targetNumOfReplicas ;

      //chosen nodes number is not enough
      int curNumOfReplica = Math.min(targetNumOfReplicas - results.size(),
          curPolicyNumOfReplica + unsatisfiedNumOfReplica);

      // A carried count applies to one round only and is set again below if this round falls
      // short.
      unsatisfiedNumOfReplica = 0;

      try {
        if (curNumOfReplica > 0) {
          // In label mode this counts the policy's free nodes; after a GLOBAL switch to origin
          // mode it counts the whole cluster.
          int numOfAvailableNodes = nodeSelector.countNumOfAvailableNodes("", excludedNodes);
          if (numOfAvailableNodes == 0) {
            builder.append("No node available when excludedNodes=" + excludedNodes);
            // Raised so the fallback switch below decides where this policy's replicas go.
            throw wrapExceptionWithDebugMsg(new NotEnoughReplicasException(
                "No available nodes for " + p), builder);
          }

          if (nodes[0] == null ) {


            // The writer may arrive as a plain Node; resolving it to the registered datanode lets
            // the contains check match it.
            writer = resolveNodeToDatanode(writer);

            DatanodeStorageInfo r = null;
            // The writer is used as the local target only if it lies in the current policy's node
            // set.
            if(writer!=null && nodeSelector.contains(writer)) {
              r = chooseLocalStorage(writer,
                  excludedNodes, blocksize, maxNodesPerRackInPolicy, results,
                  avoidStaleNodes, storageTypes, false);
            }
            if (r != null) {
              nodes[0] = r.getDatanodeDescriptor();
              writer = nodes[0];
              curNumOfReplica--;
              if (results.size()>=targetNumOfReplicas) {
                return writer;
              }
            }
          }

          // The second replica is tried on a rack other than the first result's, within the
          // current node set.
          if (curNumOfReplica > 0 && results.size()>0 && nodes[1] ==null) {

            DatanodeStorageInfo r = chooseRemoteRackSkipLocal(1,
                results.get(0).getDatanodeDescriptor(), excludedNodes,
                blocksize, maxNodesPerRackInPolicy, results,
                avoidStaleNodes, storageTypes);

            if (r != null) {
              nodes[1] = r.getDatanodeDescriptor();
              curNumOfReplica--;
              if (results.size()>=targetNumOfReplicas) {
                return writer;
              }
            }
          }


          if (curNumOfReplica > 0) {
            // will throw NotEnoughReplicasException
            int before = results.size();
            try {
              chooseRandom(curNumOfReplica, "", excludedNodes, blocksize,
                  maxNodesPerRackInPolicy, results, avoidStaleNodes, storageTypes);
            } finally {
              // Runs even when chooseRandom throws, so the count left for fallback matches what
              // was actually placed.
              curNumOfReplica -= (results.size() - before);
            }
          }
        }

        if (results.size() < targetNumOfReplicas) {

          // Still short after this policy: its leftover is carried to the next policy, whose share
          // comes from getNextNumOfReplica.
          unsatisfiedNumOfReplica = curNumOfReplica;

          index++;
          if (index < policies.size()) {
            p = policies.get(index);
            nodeSelector.useReplicaPolicy(p);
            curPolicyNumOfReplica = getNextNumOfReplica(index, policyNumOfReplica,
                targetNumOfReplicas);
          }
          continue;
        } else {
          return writer;
        }

      } catch (NotEnoughReplicasException e) {
        // A policy could not supply its replicas; its fallback decides where the remainder goes.
        switch (p.getFallbackPolicy()) {
          case NONE:
            // NONE drops the remainder and moves on to the next policy.
            index++;
            if (index < policies.size()) {
              p = policies.get(index);
              nodeSelector.useReplicaPolicy(p);
              curPolicyNumOfReplica = getNextNumOfReplica(index, policyNumOfReplica,
                  targetNumOfReplicas);
              continue;
            }
            // Leaving the switch reaches the throw below, so a NONE policy that fails as the last
            // one ends the call with the exception.
            break;

          case NEXT:

            //carry the unsatisfied replicas over to the next policy
            unsatisfiedNumOfReplica = curNumOfReplica;

            index++;
            if (index < policies.size()) {
              p = policies.get(index);
              nodeSelector.useReplicaPolicy(p);
              curPolicyNumOfReplica = getNextNumOfReplica(index, policyNumOfReplica,
                  targetNumOfReplicas);
              continue;
            }
            // A last NEXT policy has nowhere to pass replicas, so unless the target is met it
            // falls through to GLOBAL handling.
            if (results.size() >= targetNumOfReplicas) {
              return writer;
            }
            //no policy left, fall through to global fallback

          case GLOBAL:

            // The caller asked for no fallback, so the failure is reported instead of retrying
            // across the cluster.
            if(nodeSelector.isFallbackDisabled()) {
              // fallback policy is global, but fallback is disabled
              // throw exception
              builder.append("Fallback Policy is GLOBAL, but Fallback is disabled.");
              throw wrapExceptionWithDebugMsg(e, builder);

            }
            // Already in origin mode means the cluster-wide retry also failed; label mode is
            // restored for this thread before throwing.
            if (nodeSelector.getMode() == BppMode.ORIGIN) {
              builder.append("Fallback Policy is GLOBAL, but not NodeLabel mode.");
              nodeSelector.toNodeLabelMode();
              throw wrapExceptionWithDebugMsg(e, builder);
            }
            // Retries the remaining replicas in origin mode, where chooseRandom and the node
            // counts cover the whole cluster.
            curPolicyNumOfReplica = curNumOfReplica;
            nodeSelector.toOriginMode();
            continue;
        }
        builder.append("Unsupported FallbackPolicy: ").append(p.getFallbackPolicy());

        throw wrapExceptionWithDebugMsg(e, builder);
      }
    }
  }

  private Node resolveNodeToDatanode(Node node) {
    // Null and registered datanodes are returned as they are.
    if(node==null || node instanceof DatanodeDescriptor) {
      return node;
    }
    if(host2datanodeMap != null ) {
      // A lookup by host name; if it finds nothing the original node is returned.
      DatanodeDescriptor dn = host2datanodeMap.getDatanodeByHost(node.getName());
      if(dn!=null) {
        //use the registered datanode for this node
        node = dn;
      }
    }

    return node;
  }

  private NotEnoughReplicasException wrapExceptionWithDebugMsg(
      NotEnoughReplicasException e, StringBuilder builder) {
    // The collected text is attached only at debug level; otherwise the original exception is
    // returned and the text dropped.
    if (LOG.isDebugEnabled()) {
      return new NotEnoughReplicasException(
          e.getMessage() + "\n" + builder.toString());
    }
    return e;
  }

  /**
   * Calculate for each replica-policy, the number of replicas needed to fulfill.
   * @param targetNumOfReplicas total number of replicas to satisfy
   * @param results DNs which satisfied
   * @param policies policy list of label expression
   * @return number of satisfied replica needed for each replica-policy
   */
  private int[] calculateRFsForEachPolicy(int targetNumOfReplicas,
      List<DatanodeStorageInfo> results, List<ReplicaPolicy> policies) {
    // Each policy needs its count minus the results it contains, claimed in order and clamped at
    // 0: counts [2, 1] with one result in the first policy give [1, 1].
    int[] policyNumOfReplica = new int[policies.size()];

    List<DatanodeStorageInfo> copy = new ArrayList<>(results);
    for (int i=0; i<policies.size(); i++) {

      policyNumOfReplica[i] = policies.get(i).getNumOfReplica();
      if (copy.size() > 0) {

        policyNumOfReplica[i] = policies.get(i).getNumOfReplica();
        nodeSelector.useReplicaPolicy(policies.get(i));
        List<DatanodeStorageInfo> selected = new ArrayList<>();
        for (DatanodeStorageInfo dn : copy) {
          if (nodeSelector.contains(dn.getDatanodeDescriptor())) {
            selected.add(dn);
          }
        }
        policyNumOfReplica[i] -= selected.size();
        if (policyNumOfReplica[i] <0) {
          policyNumOfReplica[i] = 0;
        }
        // Claimed results are not counted again by later policies.
        copy.removeAll(selected);
      } else {
        //no more datanode
        policyNumOfReplica[i] = policies.get(i).getNumOfReplica();
      }
    }

    int total = 0;
    for (int num : policyNumOfReplica) {
      total += num;
    }

    //give the remaining replicas to the last policy
    if (total + results.size() < targetNumOfReplicas) {
      int remain = targetNumOfReplicas - (total + results.size());
      policyNumOfReplica[policyNumOfReplica.length - 1] += remain;
    }

    return policyNumOfReplica;
  }

  /**
   * Get the number of replicas to choose for the replica policy at index.
   * The last policy gets the total number of replicas.
   * @param index replicaPolicy index in ls
   * @param ls number of replicas for each replica policy
   * @param totalNumOfReplica total targetNumReplica
   * @return target numReplica to choose on replicaPolicy indexed by "index"
   */
  private int getNextNumOfReplica(int index, int[] ls, int totalNumOfReplica) {
    int replicaNumOfReplica;
    // The last policy is asked for the whole target; the caller caps it by the replicas still
    // missing, so it covers anything earlier policies left.
    if (index + 1 == ls.length) {
      replicaNumOfReplica = totalNumOfReplica;
    } else {
      replicaNumOfReplica = ls[index];
    }
    return replicaNumOfReplica;
  }

  /**
   * Find the writer's node and a node on a remote rack among the chosen results.
   */
  private DatanodeDescriptor[] getLocalNode(Node writer,
      List<DatanodeStorageInfo> results) {

    // The local node is found only when the writer is a registered datanode present in results.
    DatanodeDescriptor local = null;
    DatanodeDescriptor remoteRack = null;
    if (writer instanceof DatanodeDescriptor) {
      for (DatanodeStorageInfo dn : results) {
        if (writer.equals(dn.getDatanodeDescriptor())) {
          local = dn.getDatanodeDescriptor();
        }
      }
    }

    if (local != null) {
      for (DatanodeStorageInfo dn : results) {
        // With several results off the writer's rack, the last one found is used.
        if (!clusterMap.isOnSameRack(local, dn.getDatanodeDescriptor())) {
          remoteRack = dn.getDatanodeDescriptor();
        }
      }
    }
    return new DatanodeDescriptor[] {local, remoteRack};
  }

  public void addNode(DatanodeDescriptor node) {
    // Keeps the label manager's node maps in step with datanodes joining the cluster.
    nodelabelManager.onNodeAdd(node);
  }

  public void removeNode(DatanodeDescriptor node) {
    // Removes the datanode from the label manager's node maps.
    nodelabelManager.onNodeDelete(node);
  }

  public void close() {
    // Releases the label manager built in initialize.
    nodelabelManager.close();
  }

  @VisibleForTesting
  NodeLabelManager
  getNodeLabelManager() {
    return nodelabelManager;
  }
}
