package org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.factory;

import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.server.nodemanager.ContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ContainersMonitor;

/**
 * Builds the containers monitor of a SharedResourceNodeManager, which names the factory in
 * yarn.nodemanager.container-monitor.factory.class.
 */
public abstract class ContainerMonitorFactory {

  /**
   * Returns the monitor the node manager uses, built from that node manager's executor, event
   * dispatcher and context.
   */
  public abstract ContainersMonitor getContainerMonitor(ContainerExecutor exec,
      AsyncDispatcher dispatcher, Context context);
}
