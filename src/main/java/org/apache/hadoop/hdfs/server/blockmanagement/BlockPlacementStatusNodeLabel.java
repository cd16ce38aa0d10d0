package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

/**
 * Class for indicating a block's replication satisfying the node label expression.
 */
public class BlockPlacementStatusNodeLabel extends  BlockPlacementStatusDefault {


  private List<List<DatanodeInfo>> matchList; // save all matched nodes
  private DatanodeInfo[] notInRange; // save all nodes not in range
  private List<Integer> excessIndex; // save the excess replica index
  private boolean satisfied = true;
  private boolean replicaNumEnough = false;
  private final LabelExpression expression;
  private String errorMsg = null;

  /**
   * In strict mode a non-positive replica count marks replicas as enough and clears the
   * out-of-range and excess data. Out-of-range nodes are checked before unmet replica policies,
   * and each failure returns early without the rack check. Every other case falls through to the
   * default rack check.
   */
  public BlockPlacementStatusNodeLabel(LabelExpression expression, int numberOfReplica,
      List<Integer> excessIndex, List<Integer> notEnoughIndex, int[] numOfReplicasForEachPolicy,
      List<List<DatanodeInfo>> matchList,
      DatanodeInfo[] notInrange, int currentRacks, int requiredRacks, int totalRacks, boolean strict) {
    super(currentRacks, requiredRacks, totalRacks);
    this.matchList = matchList;
    // Cloned so later changes to the caller's array do not alter this status.
    this.notInRange = notInrange == null ? null : notInrange.clone();
    this.expression = expression;
    this.excessIndex = excessIndex;
    if (strict) {
      if (numberOfReplica <= 0) {
        this.replicaNumEnough = true;
        this.notInRange = null;
        this.excessIndex = null;
      }
      List<ReplicaPolicy> policy = expression.getReplicaPolicies();
      if (this.notInRange != null && this.notInRange.length > 0) {
        this.satisfied = false;
        // Built from the argument, not the field, so the message still lists the nodes after the
        // field was cleared for a non-positive replica count; that path only runs when the field
        // is still non-empty.
        this.errorMsg = getErrMsgForNodeNotInRange(expression, notInrange);
        return;
      }

      if (notEnoughIndex != null && notEnoughIndex.size() > 0 ) {
        StringBuilder sb = new StringBuilder();
        for (Integer index : notEnoughIndex) {
          // Each index must be a valid position in both the replica policy list and
          // numOfReplicasForEachPolicy.
          ReplicaPolicy p = policy.get(index);
          sb.append(getErrMsgReplicaNotEnough(numOfReplicasForEachPolicy[index], p));
        }
        this.errorMsg = sb.toString();
        this.satisfied = false;
        return;
      }
    }
    if (this.satisfied) {
      // call super to get the result
      this.satisfied = super.isPlacementPolicySatisfied();
      if (!this.satisfied) {
        this.errorMsg = super.getErrorDescription();
      }
    }
  }

  public boolean isReplicaNumEnough() {
    return this.replicaNumEnough;
  }

  public static String getErrMsgReplicaNotEnough(int selectedNum, ReplicaPolicy p) {
    return "[NodeLabel]Need more datanodes to satisfy replica policy : \"" + p.toString() + "\".";
  }

  public static String getErrMsgForNodeNotInRange(LabelExpression expression, DatanodeInfo[] notInrange) {
    return "[NodeLabel]" + toNodeListString(notInrange) + " does not in the range of \"" + expression + "\".";
  }

  public LabelExpression getExpression() {
    return this.expression;
  }

  private static String toNodeListString(DatanodeInfo[] notInrange) {
    StringBuilder builder = new StringBuilder();
    for (DatanodeInfo dn : notInrange) {
      builder.append(dn.toString()).append(",");
    }
    // Removes the trailing comma. An empty array would throw here, but callers only reach this
    // with a non-empty one.
    builder.deleteCharAt(builder.length()-1);
    return builder.toString();
  }

  /**
   * Is the block's replication satisfy the node label expression?
   *
   * @return false if a node is not in the expression, a replica policy is not
   *         satisfied or the rack placement is not satisfied; true otherwise
   */
  @Override
  public boolean isPlacementPolicySatisfied() {
    return satisfied;
  }

  @Override
  public String getErrorDescription() {
    return errorMsg;
  }

  /**
   * get match replica policy index of one node.
   */
  public int getMatchedReplicaPolicyIndex(DatanodeInfo dn) {
    // Returns the first policy whose match list holds the node, or -1 if none does.
    for (int i=0; i<matchList.size(); i++) {
      if (matchList.get(i).contains(dn)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * get notinrange nodes
   */
  public DatanodeInfo[] getNotInRange() {
    if (this.notInRange != null) {
      return Arrays.copyOf(this.notInRange, this.notInRange.length);
    }
    return null;
  }

  public List<Integer> getExcessReplicaIndex() {
    return this.excessIndex;
  }

  /**
   * get matched datanodes of the replica policy index
   */
  public List<DatanodeInfo> getMatchedDatanodes(int rpIndex) {
    // Out-of-range indexes give null instead of throwing; the returned list is a copy.
    if (rpIndex >= 0 && rpIndex < this.matchList.size()) {
      return new ArrayList<>(matchList.get(rpIndex));
    }
    return null;
  }
}
