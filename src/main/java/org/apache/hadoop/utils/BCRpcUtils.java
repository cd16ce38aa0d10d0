/*
 * Static helpers for the BC protocol services. runMethod dispatches a request to a protobuf
 * BlockingService by method name. getPriorityIndex turns a priority label into its position in the
 * label list, which is read from the YARN configuration on first use and then shared by every
 * later call.
 */
package org.apache.hadoop.utils;

import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.spark_project.guava.collect.ImmutableList;

public class BCRpcUtils {

  /**
   * Volatile so that a thread which sees it non-null outside the lock also sees the fully built
   * list.
   */
  private static volatile List<String> priorityLevelsList = null;
  private static final String YARN_APP_PRIORITY_LABELS_KEY = "yarn.application.priority-labels";

  private BCRpcUtils() {

  }

  /**
   * The name is looked up in the service's own descriptor, so it must match that descriptor's
   * method name exactly. The caller casts the untyped result to the response type it expects.
   */
  public static Message runMethod(BlockingService service, RpcController controller,
      Message message, String methodName) throws ServiceException {
    Descriptors.MethodDescriptor methodDescriptor =
        service.getDescriptorForType().findMethodByName(methodName);
    return service.callBlockingMethod(methodDescriptor, controller, message);
  }

  // Loads the priority labels from the YARN configuration once, with double-checked locking
  private static void initPriorityLevelsList() {
    if (priorityLevelsList != null) {
      return;
    }

    synchronized (BCRpcUtils.class) {
      if (priorityLevelsList != null) {
        return;
      }
      Configuration conf = new YarnConfiguration();
      // Splits the value on commas and trims each part, so "low, high" gives [low, high]. An unset
      // key gives an empty array.
      String[] priorityLevels = conf.getTrimmedStrings(YARN_APP_PRIORITY_LABELS_KEY);
      priorityLevelsList = ImmutableList.copyOf(priorityLevels);
    }
  }

  public static int getPriorityIndex(String priority) {
    initPriorityLevelsList();
    // Gives -1 for any label not in the list. With "low, high" configured, "high" gives 1 and
    // "mid" gives -1. With the key unset, every label gives -1.
    return priorityLevelsList.indexOf(priority);
  }

  public static boolean isNotEmptyCollection(Collection collection){
    return collection != null && !collection.isEmpty();
  }
}
