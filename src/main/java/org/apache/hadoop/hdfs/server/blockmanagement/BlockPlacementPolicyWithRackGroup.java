/*
 * Chooses and removes block replicas by rack group. It places one replica per mandatory rack
 * group, then one per non-mandatory group, and hands any remainder to a delegate policy that sees
 * the whole cluster. initialize requires a NetworkTopologyWithRackGroup and builds that
 * full-cluster delegate from the configured next-policy class. The delegates for the mandatory and
 * non-mandatory sub-topologies are built on first use and cached. Both chooseTarget variants run
 * the same cascade, and when no mandatory group is configured they hand the whole request to the
 * full-cluster delegate. chooseReplicaToDelete prefers replicas outside the mandatory groups.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.HdfsPluginConfigKeys;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.util.ReflectionUtils;

public class BlockPlacementPolicyWithRackGroup extends BlockPlacementPolicyDefault {
  private static final Log LOG = LogFactory.getLog(BlockPlacementPolicyWithRackGroup.class);
  /**
   * Delegates for the mandatory and non-mandatory sub-topologies; they stay null until the
   * matching getNextPolicyFor* method first runs.
   */
  private BlockPlacementPolicy nextPolicyForMandatoryRack = null;
  private BlockPlacementPolicy nextPolicyForNonMandatoryRack = null;
  /**
   * Delegate over the full topology, built in initialize. It handles every request when no
   * mandatory group exists, and the last stage of placement otherwise.
   */
  private BlockPlacementPolicy nextPolicyForCompleteCluster = null;
  private FSClusterStats stats;

  private Configuration conf = null;
  private NetworkTopologyWithRackGroup clusterMap = null;

  protected BlockPlacementPolicyWithRackGroup() {
  }

  @Override
  public void initialize(Configuration conf, FSClusterStats stats,
                         NetworkTopology clusterMap, Host2NodesMap host2datanodeMap) {
    this.conf = conf;
    this.stats = stats;
    // The rack-group calls made later (getMandatoryTopology, getMandatoryGroup and others) need
    // this topology type, so any other non-null topology is rejected here.
    if(clusterMap != null && !( clusterMap instanceof NetworkTopologyWithRackGroup)){
      throw new RuntimeException("Invalid network topology. " +
              "Please configure 'net.topology.impl' property with value "
              + NetworkTopologyWithRackGroup.class);
    }
    this.clusterMap = (NetworkTopologyWithRackGroup) clusterMap;
    super.initialize(conf, stats, this.clusterMap, host2datanodeMap);
    // Configuring this class as its own next policy is refused. Otherwise getNextBPP would build
    // another instance of this class, whose initialize would build yet another, without end.
    if(conf.get(
        "dfs.rackgroup.nextpolicy",
        HdfsPluginConfigKeys.RackGroup.DFS_RACKGROUP_NEXTPOLICY_DEFAULT.getName()
    ).equals(BlockPlacementPolicyWithRackGroup.class.getName())){
      throw new HadoopIllegalArgumentException(
          "The dfs.block.replicator.classname can not be same as the dfs.rackgroup.nextpolicy");
    }
    this.nextPolicyForCompleteCluster = getNextBPP(this.clusterMap);
  }

  /**
   * Builds a fresh instance of the configured next-policy class and initializes it against the
   * given topology. It shares this policy's conf, stats and the inherited host2datanodeMap, so
   * each sub-topology gets its own delegate.
   */
  private synchronized BlockPlacementPolicy getNextBPP(NetworkTopology topology){
    Class<? extends BlockPlacementPolicy> bppClass = conf.getClass(
        "dfs.rackgroup.nextpolicy",
        HdfsPluginConfigKeys.RackGroup.DFS_RACKGROUP_NEXTPOLICY_DEFAULT,
        BlockPlacementPolicy.class);
    BlockPlacementPolicy newInstance = ReflectionUtils.newInstance(bppClass, conf);
    newInstance.initialize(conf, stats, topology, host2datanodeMap);
    return newInstance;
  }

  /**
   * Builds the mandatory-group delegate once, on first use, over the mandatory sub-topology, and
   * reuses it afterwards. An empty topology only logs a warning; the delegate is still built and
   * cached.
   */
  private BlockPlacementPolicy getNextPolicyForMandatoryGrp(){
    if(nextPolicyForMandatoryRack == null){
      NetworkTopology topology = clusterMap.getMandatoryTopology();
      // getLeaves("") collects every datanode in the sub-topology, so a size of zero means no
      // datanode is registered there.
      if(topology.getLeaves("").size() == 0){
        LOG.warn("No Datanode is registered in the mandatory rack groups");
      }
      this.nextPolicyForMandatoryRack = getNextBPP(topology);
    }
    return this.nextPolicyForMandatoryRack;
  }

  /**
   * Same lazy build-and-cache as the mandatory delegate, but over the non-mandatory sub-topology.
   */
  private BlockPlacementPolicy getNextPolicyForNonMandatoryGrp(){
    if(nextPolicyForNonMandatoryRack == null){
      NetworkTopology topology = clusterMap.getNonMandatoryTopology();
      if(topology.getLeaves("").size() == 0){
        LOG.warn("No Datanode is registered in the non mandatory rack groups");
      }
      this.nextPolicyForNonMandatoryRack = getNextBPP(topology);
    }
    return this.nextPolicyForNonMandatoryRack;
  }

  /**
   * Can choose target Datanodes from both mandatory & non-mandatory groups and satisfy {@link BlockStoragePolicy}.
   * {@inheritDoc}
   */
  @Override
  public DatanodeStorageInfo[] chooseTarget(String src,
                                            int numOfReplicas,
                                            Node writer,
                                            Set<Node> excludedNodes,
                                            long blocksize,
                                            List<DatanodeDescriptor> favoredNodes,
                                            BlockStoragePolicy storagePolicy,
                                            EnumSet<AddBlockFlag> flags) {
    if(LOG.isDebugEnabled()){
      String writerName = writer == null ? "null" : writer.getName();
      StringBuilder msg =new StringBuilder();
      msg.append("Choosing target by passing favored Nodes :  Required replicas are: ").append(numOfReplicas).append("; src machine is:").append(writerName);
      msg.append("; Favored Nodes are: ").append(favoredNodes).append("; excluded Nodes are :").append(excludedNodes);
      msg.append("; block size is ").append(blocksize).append("; storage policy: ").append(storagePolicy);
      LOG.debug(msg);
    }

    // With no mandatory group configured, the rack-group logic is skipped and the full-cluster
    // delegate handles the request unchanged.
    if(clusterMap.getMandatoryGroup().size() == 0){
      if(LOG.isDebugEnabled()){
        LOG.debug("Configured mandatory rack group is empty (Mandatory BPP is disabled)." +
            " Considering next policy as primary policy");
      }
      return nextPolicyForCompleteCluster.chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize, favoredNodes, storagePolicy, flags);
    }

    // chooseNodeFromRackGroup removes favored nodes as they are picked, so this copy keeps the
    // caller's list intact. Both stages share the copy, so a node picked in the first stage is not
    // offered again as favored.
    List<DatanodeDescriptor> favoredNodesList =
        favoredNodes != null ? new ArrayList<DatanodeDescriptor>(favoredNodes) : null;
    List<DatanodeStorageInfo> results = new ArrayList<DatanodeStorageInfo>();

    if(LOG.isDebugEnabled()) {
      LOG.debug("Trying to select targets from the mandatory groups for file " + src);
    }
    // results collects the picks and the return value is the count still needed. Example: 3
    // replicas with two mandatory groups that both have datanodes gives one pick in each group and
    // returns 1.
    numOfReplicas = chooseNodeFromRackGroup(src, numOfReplicas, writer, excludedNodes, blocksize, favoredNodesList,
        storagePolicy, results, getNextPolicyForMandatoryGrp(), clusterMap.getMandatoryTopology(), clusterMap.getMandatoryGroup(), flags);
    if(numOfReplicas == 0){
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }
    // A new block must get at least one replica in a mandatory group. If that stage picked
    // nothing, the method fails with an empty array instead of placing the block elsewhere.
    if(results.size() == 0){
      LOG.warn("Failed to choose target for file " + src +
              ". Mandatory rack group replica not available.");
      return new DatanodeStorageInfo[0];
    }

    if(LOG.isDebugEnabled()){
      LOG.debug("Trying to select targets from the non mandatory groups for file " + src);
    }
    // This stage starts again from the caller's exclusions, because the first stage only widened
    // its own copy of the excluded set.
    numOfReplicas = chooseNodeFromRackGroup(src, numOfReplicas, writer, excludedNodes, blocksize, favoredNodesList,
        storagePolicy, results, getNextPolicyForNonMandatoryGrp(), clusterMap.getNonMandatoryTopology(), clusterMap.getNonMandatoryGroup(), flags);
    if(numOfReplicas == 0){
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    if(LOG.isDebugEnabled()) {
      LOG.debug("Delegating on full topology and trying to choose random targets for file " + src);
    }
    // Passing results as chosen nodes with returnChosenNodes true makes the delegate avoid them
    // and return them together with the new targets. Example: 3 replicas, one mandatory group and
    // one non-mandatory group gives one pick from each, and the delegate adds the third.
    return nextPolicyForCompleteCluster.chooseTarget(src, numOfReplicas, writer, results, true, excludedNodes, blocksize, storagePolicy, flags);
  }

  /**
   Can choose target Datanodes from both mandatory & non-mandatory groups and satisfy {@link BlockStoragePolicy}.
   * {@inheritDoc}
   */
  @Override
  public DatanodeStorageInfo[] chooseTarget(String srcPath,
                                            int numOfReplicas,
                                            Node writer,
                                            List<DatanodeStorageInfo> chosenNodes,
                                            boolean returnChosenNodes,
                                            Set<Node> excludedNodes,
                                            long blocksize,
                                            final BlockStoragePolicy storagePolicy,
                                            EnumSet<AddBlockFlag> addBlockFlags) {
    if(LOG.isDebugEnabled()){
      String writerName = writer == null ? "null" : writer.getName();
      StringBuilder msg =new StringBuilder();
      msg.append("Choosing target for ").append(srcPath).append(". Required replicas are: ").append(numOfReplicas).append("; src machine is:").append(writerName);
      msg.append("; chosen Nodes are: ").append(chosenNodes).append("; excluded Nodes are :").append(excludedNodes);
      msg.append("; block size is ").append(blocksize).append("; storage policy: ").append(storagePolicy);
      LOG.debug(msg);
    }

    if(clusterMap.getMandatoryGroup().size() == 0){
      if(LOG.isDebugEnabled()){
        LOG.debug("Configured mandatory rack group is empty (Mandatory BPP is disabled)." +
            " Considering next policy as primary policy");
      }
      return nextPolicyForCompleteCluster.chooseTarget(srcPath, numOfReplicas, writer, chosenNodes, returnChosenNodes, excludedNodes, blocksize, storagePolicy, addBlockFlags);
    }

    // Seeding results with the existing replicas lets the group stages count the groups that
    // already hold one.
    List<DatanodeStorageInfo> results = new ArrayList<DatanodeStorageInfo>();
    results.addAll(chosenNodes);

    if(LOG.isDebugEnabled()){
      LOG.debug("Trying to select targets for replication from the mandatory groups for file " +  srcPath);
    }
    numOfReplicas = chooseNodeFromGroupListForReplication(srcPath, numOfReplicas, writer, excludedNodes, blocksize, storagePolicy,
        results, getNextPolicyForMandatoryGrp(), clusterMap.getMandatoryTopology(), clusterMap.getMandatoryGroup(), addBlockFlags);
    // When the caller did not ask for its chosen nodes back, they are stripped so that only the
    // new targets are returned.
    if(numOfReplicas == 0){
      if(!returnChosenNodes) {
        results.removeAll(chosenNodes);
      }
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    // Only reached when replicas are still needed. If neither the existing nor the newly chosen
    // replicas lie in a mandatory group, replication fails with an empty array.
    List<String> chosenNodesGroup = getNodesGroupList(results);
    if (!isMandatoryGroupReplicaAvailable(srcPath, chosenNodesGroup)) {
      return new DatanodeStorageInfo[0];
    }

    if(LOG.isDebugEnabled()){
      LOG.debug("Trying to select targets for replication from the non mandatory groups for file " + srcPath);
    }
    numOfReplicas = chooseNodeFromGroupListForReplication(srcPath, numOfReplicas, writer, excludedNodes, blocksize, storagePolicy,
        results, getNextPolicyForNonMandatoryGrp(), clusterMap.getNonMandatoryTopology(), clusterMap.getNonMandatoryGroup(), addBlockFlags);
    if(numOfReplicas == 0){
      if(!returnChosenNodes) {
        results.removeAll(chosenNodes);
      }
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    if(LOG.isDebugEnabled()){
      LOG.debug("Delegating on full topology and trying to choose random target for file " + srcPath);
    }
    // returnChosenNodes is false here, so the delegate returns only new targets. They are appended
    // to results before the caller's chosen nodes are optionally removed.
    DatanodeStorageInfo[] chosenTargets = nextPolicyForCompleteCluster.chooseTarget(srcPath, numOfReplicas, writer, results, false, excludedNodes, blocksize, storagePolicy, addBlockFlags);
    if(LOG.isDebugEnabled()){
      LOG.debug("Chosen " + Arrays.toString(chosenTargets) + " randomly for the file " + srcPath);
    }
    results.addAll(Arrays.asList(chosenTargets));
    if(!returnChosenNodes) {
      results.removeAll(chosenNodes);
    }
    if(results.isEmpty() && LOG.isDebugEnabled()){
      LOG.debug("Failed to choose target for file " + srcPath + ". Not able to get new target from the available groups.");
    }
    return results.toArray(new DatanodeStorageInfo[results.size()]);
  }

  /** Select the replica to delete, preferring the non-mandatory rack groups. If none of
   * them holds a replica, selects from the mandatory rack groups.
   */
  @Override
  public DatanodeStorageInfo chooseReplicaToDelete(Collection<DatanodeStorageInfo> moreThanOne,
                                                   Collection<DatanodeStorageInfo> exactlyOne,
                                                   final List<StorageType> excessTypes,
                                                   Map<String, List<DatanodeStorageInfo>> rackMap) {
    // If some rack holds more than one replica, the default rule picks among those replicas only,
    // and rack groups play no part.
    if (!moreThanOne.isEmpty()) {
      return super.chooseReplicaToDelete(moreThanOne,
          Collections.<DatanodeStorageInfo>emptySet(), excessTypes, rackMap);
    }
    // getNodesGroupList returns a new list, so removeAll below does not change the topology's
    // mandatory group list. What is left are the non-mandatory groups that hold a replica;
    // duplicates are kept.
    List<String> chosenNodesGroup = getNodesGroupList(exactlyOne);
    List<String> mandatoryGroup = clusterMap.getMandatoryGroup();
    chosenNodesGroup.removeAll(mandatoryGroup);
    // Example: single replicas in mandatory group g1 and non-mandatory group g2 leave [g2], so
    // only replicas in g2 are candidates for deletion.
    if(chosenNodesGroup.size() > 0){
      //Some non mandatory group is available.
      //choose nodes which has Non-mandatory group
      return chooseReplicaForDeleteFromTheGroup(Collections.<DatanodeStorageInfo>emptySet(), exactlyOne, excessTypes, chosenNodesGroup, rackMap);
    } else {
      // Every replica lies in a mandatory group, so the candidates are the replicas in any
      // mandatory group.
      return chooseReplicaForDeleteFromTheGroup(Collections.<DatanodeStorageInfo>emptySet(), exactlyOne, excessTypes, mandatoryGroup, rackMap);
    }
  }

  /**
   * @param first: Collection passed unchanged to the super class as the first choice.
   * @param second: Collection to choose replica from, limited to the given rack groups.
   */
  private DatanodeStorageInfo chooseReplicaForDeleteFromTheGroup(Collection<DatanodeStorageInfo> first, Collection<DatanodeStorageInfo> second,
                                                                 final List<StorageType> excessTypes, List<String> rackGroupList, Map<String, List<DatanodeStorageInfo>> rackMap){
    // Keeps only the storages of second whose rack group is in rackGroupList, and records whether
    // any of them has one of the excess storage types.
    Set<DatanodeStorageInfo> selectedForDelete = new HashSet<DatanodeStorageInfo>();
    boolean containExcessStorage = false;
    // The copy lets the type list be widened below without changing the caller's excessTypes.
    List<StorageType> excessTypesStorage = new ArrayList<StorageType>(excessTypes);
    for(DatanodeStorageInfo storage : second){
      if(rackGroupList.contains(NetworkTopologyWithRackGroup.getRackGroupName(storage.getDatanodeDescriptor().getNetworkLocation()))){
        //If this DataNode can belong to the one of the rack group.
        selectedForDelete.add(storage);

        if(!containExcessStorage && excessTypesStorage.contains(storage.getStorageType())){
          containExcessStorage = true;
        }
      }
    }
    // If no candidate has an excess type, the candidates' own types are added so the default
    // chooser can still pick among them. Example: excessTypes [SSD] with only DISK candidates
    // becomes [SSD, DISK].
    if(!containExcessStorage){
      //Allow deletion for other available storages as selected one does not contain excessTypes.
      for(DatanodeStorageInfo storage : selectedForDelete){
        if(!excessTypesStorage.contains(storage.getStorageType())){
          excessTypesStorage.add(storage.getStorageType());
        }
      }
      LOG.warn("Choosing " + excessTypesStorage + "  storage type to delete as "  + rackGroupList + " doesn't have " + excessTypes + " type");
    }
    // first is passed through unchanged (the only caller passes an empty set), so the choice is
    // made among the filtered candidates.
    return super.chooseReplicaToDelete(first, selectedForDelete, excessTypesStorage, rackMap);
  }

  /**
   * Returns one rack group name per storage, in order and with duplicates, as a new mutable list.
   * Callers remove from it.
   */
  private List<String> getNodesGroupList(Collection<DatanodeStorageInfo> chosenNodes){
    List<String> selectedNodes = new ArrayList<String>();
    for(DatanodeStorageInfo storage : chosenNodes){
      selectedNodes.add(NetworkTopologyWithRackGroup.getRackGroupName(storage.getDatanodeDescriptor().getNetworkLocation()));
    }
    return selectedNodes;
  }

    /*-------------- Privates methods ---------------*/

  private int chooseNodeFromRackGroup(String src, int numOfReplicas, Node writer, Set<Node> excludedNodes,
                                      long blocksize, List<DatanodeDescriptor> favoredNodes, final BlockStoragePolicy storagePolicy,
                                      List<DatanodeStorageInfo> results, BlockPlacementPolicy nextPolicy, NetworkTopology topology,  List<String> rackGroupList, EnumSet<AddBlockFlag> flags){
    // Exclusions added while picking stay in this local copy, so the caller's set is not changed
    // and each stage starts from the caller's exclusions.
    Set<Node> excludedNodesSet = new HashSet<Node>();
    if(excludedNodes != null) {
      excludedNodesSet.addAll(excludedNodes);
    }
    Set<String> selectedGroup = new HashSet<String>();
    // Allows at most one pick per group in the list. The loop ends when every group has been
    // picked, when the replica count reaches zero, or when the delegate returns nothing.
    while(selectedGroup.size() < rackGroupList.size()) {
      // Requests a single target per call so that each pick can be checked against the groups
      // already used.
      DatanodeStorageInfo[] selectedTargets = nextPolicy.chooseTarget(src, 1, writer, excludedNodesSet, blocksize, favoredNodes, storagePolicy, flags);
      if(selectedTargets == null || selectedTargets.length == 0){
        //Rack group can not satisfy the replication factor
        return numOfReplicas;
      }
      DatanodeStorageInfo datanodeStorageInfo = selectedTargets[0];
      // A favored node that has been picked is removed so later calls do not favor it again.
      if(favoredNodes != null && favoredNodes.contains(datanodeStorageInfo.getDatanodeDescriptor())){
        favoredNodes.remove(datanodeStorageInfo.getDatanodeDescriptor());
      }
      String rackGroupName = NetworkTopologyWithRackGroup.getRackGroupName(datanodeStorageInfo.getDatanodeDescriptor().getNetworkLocation());
      // If the pick lands in a group already used, only that node is excluded and the loop asks
      // again.
      if(!selectedGroup.add(rackGroupName)) {
        excludedNodesSet.add(datanodeStorageInfo.getDatanodeDescriptor());
      }else{
        // Excluding every datanode of the new group makes later picks come from other groups.
        excludeDNsFromRackGroup(excludedNodesSet, topology, rackGroupName);
        results.add(datanodeStorageInfo);
        if(LOG.isDebugEnabled()) {
          LOG.debug("Chosen " + datanodeStorageInfo + " from the rack group " + rackGroupName + " for file " + src);
        }
        numOfReplicas--;
        if(numOfReplicas == 0){
          return 0;
        }
      }
    }
    if(LOG.isDebugEnabled()) {
      LOG.debug("Not chosen any target from the group " + rackGroupList);
    }
    // Reached once every group has been picked. Example: 2 groups and 3 replicas returns 1 for the
    // next stage.
    return numOfReplicas;
  }

  /**
   * Replication version of chooseNodeFromRackGroup. Groups that already hold a replica in results
   * count as used up front, and the delegate is called with no chosen nodes and no favored nodes.
   */
  private int chooseNodeFromGroupListForReplication(String src, int numOfReplicas, Node writer,
                                                    Set<Node> excludedNodes, long blocksize, final BlockStoragePolicy storagePolicy,
                                                    List<DatanodeStorageInfo> results,  BlockPlacementPolicy nextPolicy, NetworkTopology networkTopology, List<String> rackGroupList, EnumSet<AddBlockFlag> addBlockFlags){
    Set<Node>  excludedNodesSet = new HashSet<Node>();
    if(excludedNodes != null){
      excludedNodesSet.addAll(excludedNodes);
    }
    List<String> chosenNodesGroup = getNodesGroupList(results);
    Set<String> selectedGroup = new HashSet<String>();
    // Example: an existing replica in g1 with the list [g1, g2] excludes all of g1 and marks it
    // used, so at most one new target comes from g2.
    for(String grp : chosenNodesGroup){
      if(rackGroupList.contains(grp)){
        excludeDNsFromRackGroup(excludedNodesSet, networkTopology, grp);
        selectedGroup.add(grp);
      }
    }
    while(selectedGroup.size() < rackGroupList.size()) {
      // An empty chosen list with returnChosenNodes false means the delegate returns only the new
      // target; the excluded set alone keeps it away from groups already used.
      DatanodeStorageInfo[] selectedTargets = nextPolicy.chooseTarget(src, 1, writer, new ArrayList<DatanodeStorageInfo>(0), false, excludedNodesSet, blocksize, storagePolicy, addBlockFlags);
      if(selectedTargets == null || selectedTargets.length == 0){
        //Rack group can not satisfy the replication factor
        return numOfReplicas;
      }
      DatanodeStorageInfo datanodeStorageInfo = selectedTargets[0];
      String rackGroupName = NetworkTopologyWithRackGroup.getRackGroupName(datanodeStorageInfo.getDatanodeDescriptor().getNetworkLocation());
      if(!selectedGroup.add(rackGroupName)) {
        excludedNodesSet.add(datanodeStorageInfo.getDatanodeDescriptor());
      }else{
        excludeDNsFromRackGroup(excludedNodesSet, networkTopology, rackGroupName);
        results.add(datanodeStorageInfo);
        if(LOG.isDebugEnabled()) {
          LOG.debug("Chosen " + datanodeStorageInfo + " from the rack group " + rackGroupName + " for file " + src);
        }
        numOfReplicas--;
        if(numOfReplicas == 0){
          return 0;
        }
      }
    }
    if(LOG.isDebugEnabled()) {
      LOG.debug("Not chosen any target from the group " + rackGroupList);
    }
    return numOfReplicas;
}

  /**
   * Adds every datanode under the scope "/" + rackGroupName in the given topology to the excluded
   * set.
   */
  private void excludeDNsFromRackGroup(Set<Node> excludedNodesSet, NetworkTopology networkTopology, String rackGroupName){
    List<Node> leaves = networkTopology.getLeaves("/" + rackGroupName);
    excludedNodesSet.addAll(leaves);
  }

  /**
   * True as soon as any listed group is a mandatory group; false for an empty list.
   */
  private boolean isMandatoryGroupReplicaAvailable(String srcPath, List<String> chosenNodesGroup){
    List<String> mandatoryGrpList = clusterMap.getMandatoryGroup();
    for (String grp : chosenNodesGroup) {
      if (mandatoryGrpList.contains(grp)) {
        return true;
      }
    }
    return false;
  }
}
