/*
 * Runs a ResourceManager whose application manager is built by its own AsyncRmAppsHandler, which
 * in turn holds a reference back to this instance. The constructor links handler and RM. The
 * createRMAppManager override forwards to the handler, and getRMAppsHandler hands the same handler
 * out. main reads generic options into a YarnConfiguration, registers a shutdown hook, then
 * initializes and starts the service, ending the process with status -1 on any throwable.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import org.apache.hadoop.service.CompositeService;
import org.apache.hadoop.util.ExitUtil;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

/**
 * A ResourceManager whose RMAppManager comes from an AsyncRmAppsHandler, so that
 * AsyncZKRMStateStore can hand the applications outside its incomplete list to it after start.
 */
public class AsyncAppsResourceManager extends ResourceManager {

  private final AsyncRmAppsHandler rmAppsHandler = new AsyncRmAppsHandler();

  public AsyncAppsResourceManager() {
    // Done in the constructor so the handler already holds this RM before init(conf) can reach
    // createRMAppManager.
    rmAppsHandler.setRM(this);
  }

  public RMAppsHandler getRMAppsHandler() {
    return rmAppsHandler;
  }

  @Override
  protected RMAppManager createRMAppManager() {
    return rmAppsHandler.createRMAppManager();
  }

  public static void main(String[] args) {
    try {
      YarnConfiguration conf = new YarnConfiguration();
      new GenericOptionsParser(conf, args);
      AsyncAppsResourceManager resourceManager = new AsyncAppsResourceManager();
      // Registered before init, so a start that fails halfway still has its composite services
      // stopped when the JVM exits.
      ShutdownHookManager.get().addShutdownHook(
          new CompositeService.CompositeServiceShutdownHook(resourceManager),
          SHUTDOWN_HOOK_PRIORITY);
      resourceManager.init(conf);
      resourceManager.start();
    } catch (Throwable t) {
      ExitUtil.terminate(-1, t);
    }
  }
}
