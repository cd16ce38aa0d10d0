/*
 * Supplies the node manager with a container monitor that tracks shared resources:
 * getContainerMonitor builds a new SharedResourceContainersMonitorImpl from the given executor,
 * dispatcher and context.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.factory;

import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.server.nodemanager.ContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ContainersMonitor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor.SharedResourceContainersMonitorImpl;

/**
 * SharedResource container monitor factory.
 */
public class SharedResourceContainerMonitorFactory
    extends ContainerMonitorFactory {

  @Override
  public ContainersMonitor getContainerMonitor(ContainerExecutor exec,
      AsyncDispatcher dispatcher, Context context) {
    // No instance is cached, so each call returns a separate monitor.
    return new SharedResourceContainersMonitorImpl(
        exec, dispatcher, context);
  }
}
