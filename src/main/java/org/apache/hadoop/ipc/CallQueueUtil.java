package org.apache.hadoop.ipc;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.collect.Sets;

/**
 * Util to support HighPriority related features
 * if dfs.namenode.observer.ids.* contains this namenode.id,
 * it means the namenode is Observer,
 * it will disable these features.
 */
public class CallQueueUtil {
  public static final String IPC_CALL_QUEUE_HIGH_PRIORITY_METHODS_KEY =
      "ipc.call.queue.high.priority.methods";
  public static final String IPC_CALL_QUEUE_HIGH_PRIORITY_METHODS_DEFAULT =
      "msync";

  public static final String DFS_NAMENODE_OBSERVER_IDS_PREFIX =
      "dfs.namenode.observer.ids.";
  public static final String DFS_CURRENT_NAMESERVICE =
      "dfs.current.nameservice";

  private static final Logger LOG = LoggerFactory.getLogger(CallQueueUtil.class);

  // Server$RpcCall and its request field are looked up by reflection
  private static final String RPC_CALL_CLASSNAME =
      "org.apache.hadoop.ipc.Server$RpcCall";
  private static final String RPC_REQUEST_FIELD = "rpcRequest";

  /**
   * Both stay null, or the class is reset to null, when the lookup fails. Every instance then
   * stays disabled.
   */
  private static Class rpcCallClass;
  private static Field rpcRequestField;

  static {
    try {
      rpcCallClass = Class.forName(RPC_CALL_CLASSNAME);
      rpcRequestField = rpcCallClass.getDeclaredField(RPC_REQUEST_FIELD);
      rpcRequestField.setAccessible(true);
    } catch (ReflectiveOperationException e) {
      LOG.warn("Failed to find the class {} or its field {}.",
          RPC_CALL_CLASSNAME,
          RPC_REQUEST_FIELD, e);
      // The class may have been found while the field lookup failed. Resetting it keeps the single
      // null check in the constructor and getMethodName sufficient.
      rpcCallClass = null;
    }
  }
  // end of reflection

  private Set<String> highPriorityMethods = Collections.emptySet();
  // if observer, or highPriorityMethods empty,
  // isDisabled is true will disable high priority
  private boolean isDisabled = true;

  /**
   * High priority is enabled only when the current nameservice lists observer ids and this
   * namenode's id is not among them. With no methods configured, it stays disabled.
   */
  public CallQueueUtil(Configuration conf) {
    if (rpcCallClass == null) {
      return;
    }

    // When no nameservice is set, ns is null and the key becomes the prefix followed by "null".
    String ns = conf.get(DFS_CURRENT_NAMESERVICE);
    Collection<String> onnList = conf.getTrimmedStringCollection(
        DFS_NAMENODE_OBSERVER_IDS_PREFIX + ns);
    if (onnList != null && !onnList.isEmpty()) {
      // check this namenode is observer or not
      String nnId = conf.get(DFSConfigKeys.DFS_HA_NAMENODE_ID_KEY);
      if (onnList.contains(nnId)) {
        LOG.info("This is Observer NN in {}, so disabled.", ns);
        return;
      }

      // is not observer, get high priority methods
      String[] highPriorityMethodArray = conf.getTrimmedStrings(
          IPC_CALL_QUEUE_HIGH_PRIORITY_METHODS_KEY,
          IPC_CALL_QUEUE_HIGH_PRIORITY_METHODS_DEFAULT);
      if (highPriorityMethodArray != null &&
          highPriorityMethodArray.length > 0) {
        // Entries are already trimmed. Matching against the request header's method name is exact
        // and case-sensitive.
        highPriorityMethods = Sets.newHashSet(highPriorityMethodArray);
      }
      isDisabled = highPriorityMethods.isEmpty();

    } else {
      LOG.info("No Observer NN in {}, so disabled.", ns);
    }
  }

  /**
   * Returns if high priority is disabled
   * @return if disabled
   */
  public boolean isDisabled() {
    return isDisabled;
  }

  /**
   * Returns if the schedulable obj is a high priority
   * @param obj schedulable obj
   * @return if is high priority
   */
  public boolean isHighPriorityMethods(Schedulable obj) {
    if (isDisabled) {
      return false;
    }

    // A failed reflective read or header parse only means not high priority. It is logged at debug
    // level and never propagated.
    try {
      String methodName = getMethodName(obj);
      if (methodName == null) {
        // if schedulable is not an RpcCall with a protobuf request,
        // it is not treated as high priority
        return false;
      }
      return highPriorityMethods.contains(methodName);
    } catch (Exception e) {
      LOG.debug("Error to get methodName: ", e);
    }
    return false;
  }

  /**
   * Returns a name only for RpcCall instances whose request is a protobuf request. Every other
   * Schedulable yields null.
   */
  private static String getMethodName(Schedulable obj) throws Exception {
    if (rpcCallClass != null && rpcCallClass.isInstance(obj)) {
      Object rpcRequest = rpcRequestField.get(obj);
      if (rpcRequest instanceof ProtobufRpcEngine.RpcProtobufRequest) {
        ProtobufRpcEngine.RpcProtobufRequest rpcProtobufRequest =
            (ProtobufRpcEngine.RpcProtobufRequest) rpcRequest;
        return rpcProtobufRequest.getRequestHeader().getMethodName();
      }
    }

    // for other sub-class or not RpcCall, will return null
    return null;
  }
}
