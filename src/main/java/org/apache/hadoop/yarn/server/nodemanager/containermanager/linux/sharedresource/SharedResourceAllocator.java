package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.exceptions.YarnException;

/**
 * <p>
 * This class will abstract the accelerator scheduler. How resources are assigned to containers is decided by the
 * implementations of this class.
 * </p>
 */
public abstract class SharedResourceAllocator<T> {

  /**
   * Allocate resources
   * @param containerId ID of container.
   * @param requestedResource Resources requested by container
   * @param hints Placement hints passed to the allocation.
   * @param environment Container environment to append resources.
   * @return if allocation suceed.
   */
  boolean allocateResources(ContainerId containerId, Resource requestedResource, Map<String, String> hints, Map<String, String> environment) {
    // The environment is filled only after allocate returns a non-null allocation; null means
    // failure and leaves it untouched.
    T allocation = allocate(containerId, requestedResource, hints);
    if(allocation != null) {
      setEnvironment(environment, allocation);
      return true;
    }
    return false;
  }

  /**
   * Validate and set conf
   * @param config Hadoop configuration.
   * @throws YarnException when any validation fails.
   */
  public abstract void init(Configuration config) throws YarnException;

  /**
   * Release assigned resources for given container
   * @param containerId ContainerId
   */
  protected abstract void releaseAllocation(ContainerId containerId);

  /**
   * Recovery previous resources for given container
   * @param containerId ContainerId
   * @param environment Container environment holding the previous allocation.
   */
  protected abstract void recoverAllocation(ContainerId containerId, Map<String, String> environment);

  /**
   * Set container env with allocation
   * @param environment Container environment
   * @param allocation
   */
  protected abstract void setEnvironment(Map<String, String> environment, T allocation);

  /**
   * Allocate resources
   * @param containerId
   * @param resource Resource that requested.
   * @param hint If there is hint indicate scheduler to use one of the algorithm
   * @return Resource allocation.
   */
  protected abstract T allocate(ContainerId containerId, final Resource resource, Map<String, String> hint);
}
