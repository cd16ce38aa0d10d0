/*
 * Wires a SharedResourceAllocator into the node manager's resource handler lifecycle. bootstrap
 * initialises the allocator from configuration. preStart asks it to allocate, copies the resulting
 * environment into the container's launch context, and saves that environment in the state store
 * under the type "sharedresource". After a restart, reacquireContainer reads that record back,
 * restores the environment and tells the allocator to recover. postComplete releases the
 * allocation. The public constructor leaves the allocator null, so one must be supplied before
 * bootstrap.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ResourceMappings;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.privileged.PrivilegedOperation;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.privileged.PrivilegedOperationExecutor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.CGroupsHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.ResourceHandler;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.resources.ResourceHandlerException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourceplugin.SharedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class to handle the shared resource allocation for containers
 */
public class SharedResourceHandlerImpl implements ResourceHandler {

  private final static Logger LOG = LoggerFactory.getLogger(SharedResourceHandlerImpl.class);

  protected SharedResourceAllocator resourceAllocator = null;
  protected Context nmContext;

  /**
   * The cgroups handler and privileged executor are accepted but not stored.
   */
  public SharedResourceHandlerImpl(Context context, CGroupsHandler cGroupsHandler,
                                   PrivilegedOperationExecutor privilegedOperationExecutor) {

    this.nmContext = context;
  }

  protected SharedResourceHandlerImpl(Context context,
                                      CGroupsHandler cGroupsHandler,
                                      PrivilegedOperationExecutor privilegedOperationExecutor,
                                      SharedResourceAllocator allocator) {
    this(context, cGroupsHandler, privilegedOperationExecutor);
    this.resourceAllocator = allocator;
  }

  @Override
  public List<PrivilegedOperation> bootstrap(Configuration configuration) throws ResourceHandlerException {
    try {
      resourceAllocator.init(configuration);
    } catch (YarnException e) {
      LOG.error("Exception when trying to init gpu allocator.", e);
      // The YarnException is wrapped so that bootstrap keeps the ResourceHandler signature.
      // Success returns null, with no privileged operations.
      throw new ResourceHandlerException(e);
    }
    return null;
  }

  @Override
  public synchronized List<PrivilegedOperation> preStart(Container container)
      throws ResourceHandlerException {
    // No 3.2.4 resource carries placement hints, so the allocator gets none.
    Map<String, String> hints = null;
    LOG.info("Start allocate shared resource for container {} with hint {}", container, hints);

    // Filled by the allocator's setEnvironment only when allocation succeeds.
    Map<String, String> env = new HashMap<>();
    boolean succ = resourceAllocator.allocateResources(container.getContainerId(), container.getResource(), hints, env);

    if(!succ) {
      LOG.warn("Unable to allocate resource to {}", container.getContainerId());
      // On a failed allocation it logs and returns null, without throwing and without storing any
      // record.
      return null;
    }

    // Stays empty: this handler never adds privileged operations.
    List<PrivilegedOperation> ret = new ArrayList<>();
    if(env.size() != 0) {
      for(Map.Entry<String, String> e : env.entrySet()) {
        // Written into the launch context, the NM's view of the container's environment.
        container.getLaunchContext().getEnvironment().put(e.getKey(), e.getValue());
      }
    }
    // The stored record lets reacquireContainer rebuild the environment and allocation after a
    // restart. The type key must match the one read there.
    SharedResource sharedResource = new SharedResource(env);
    try {
      nmContext.getNMStateStore().storeAssignedResources(
          container,
          "sharedresource",
          Arrays.asList(new Serializable[]{sharedResource}));
    } catch (IOException e) {
      // The allocation is released before rethrowing, so no resource stays held without a saved
      // record. The launch environment has already been changed by this point.
      resourceAllocator.releaseAllocation(container.getContainerId());
      throw new ResourceHandlerException(e);
    }
    LOG.info("End allocate shared resource for container {} with result {}", container.getContainerId(), env);
    return ret;
  }

  /**
   * Returns the allocator whatever resource it manages, despite the name.
   */
  public SharedResourceAllocator getGpuAllocator() {
    return this.resourceAllocator;
  }

  @Override
  public List<PrivilegedOperation> reacquireContainer(ContainerId containerId)
      throws ResourceHandlerException {

    Container ct = nmContext.getContainers().get(containerId);
    if(null == ct) {
      // Recovery needs the container's stored resource mappings, so an unknown id is treated as an
      // error.
      throw new ResourceHandlerException("This shouldn't happen, cannot find container with id=" + containerId);
    }

    ResourceMappings resourceMappings = ct.getResourceMappings();

    List<Serializable> assignedResources =
        resourceMappings.getAssignedResources("sharedresource");

    // Exactly one stored record is expected. Any other count is only logged, leaving the
    // environment and allocator unrecovered without failing.
    if(assignedResources.size() == 1) {
      SharedResource sharedResourceAllocation = SharedResource.class.cast(assignedResources.get(0));
      LOG.info("Start recover shared resource for container {} with env {}", containerId, sharedResourceAllocation.getEnv());
      Map<String, String> contextEnv = nmContext.getContainers().get(containerId).getLaunchContext().getEnvironment();
      for(Map.Entry<String, String> e : sharedResourceAllocation.getEnv().entrySet()) {
        contextEnv.put(e.getKey(), e.getValue());
      }

      // The allocator rebuilds its state from the same environment that was just copied back into
      // the launch context.
      resourceAllocator.recoverAllocation(containerId, sharedResourceAllocation.getEnv());
    } else {
      LOG.error("Unexpected number:{} of assigned shared resources for {} while recovering.", assignedResources.size(), containerId);
    }

    return null;
  }

  // Release the shared resources once the container has completed
  @Override
  public synchronized List<PrivilegedOperation> postComplete(ContainerId containerId)
      throws ResourceHandlerException {
    LOG.info("Releasing shared resources for container {}", containerId);
    // Called for every completed container, whether or not preStart allocated anything; the
    // allocator handles ids it does not hold.
    resourceAllocator.releaseAllocation(containerId);
    return null;
  }

  @Override
  public List<PrivilegedOperation> updateContainer(Container container)
      throws ResourceHandlerException {
    // Resource changes are not applied to shared resources.
    return null;
  }

  @Override
  public List<PrivilegedOperation> teardown() throws ResourceHandlerException {
    return null;
  }
}
