/*
 * Starts a NodeManager whose GPU resource plugin and containers monitor can be swapped through
 * configuration. createResourcePluginManager and createContainerManager each read a class key from
 * the node's configuration. When the key is unset they defer to NodeManager. Otherwise they return
 * an anonymous subclass that builds the named class by reflection with the configuration. main
 * loads generic options into a YarnConfiguration, registers a shutdown hook, then calls init and
 * start.
 */
package org.apache.hadoop.yarn.server.nodemanager;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.service.CompositeService;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.hadoop.yarn.api.records.ResourceInformation;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.ContainerManagerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ContainersMonitor;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.factory.ContainerMonitorFactory;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.ResourcePlugin;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.resourceplugin.ResourcePluginManager;
import org.apache.hadoop.yarn.server.security.ApplicationACLsManager;

/**
 * A NodeManager that takes its GPU resource plugin and its containers monitor from the classes
 * two keys name; with a key unset, the stock part is used.
 */
public class SharedResourceNodeManager extends NodeManager {

  /** The ResourcePlugin serving yarn.io/gpu. */
  public static final String SHARED_RESOURCE_PLUGIN_CLASS =
      "yarn.nodemanager.shared-resource.plugin.class";

  /** The ContainerMonitorFactory building the containers monitor. */
  public static final String CONTAINER_MONITOR_FACTORY_CLASS =
      "yarn.nodemanager.container-monitor.factory.class";

  @Override
  protected ResourcePluginManager createResourcePluginManager() {
    // getClass with a null default returns null when the key is unset, and it refuses a named
    // class that does not implement ResourcePlugin.
    Class<? extends ResourcePlugin> pluginClass =
        getConfig().getClass(SHARED_RESOURCE_PLUGIN_CLASS, null, ResourcePlugin.class);
    if (pluginClass == null) {
      return super.createResourcePluginManager();
    }
    // The returned manager serves exactly one plugin, under ResourceInformation.GPU_URI. It holds
    // no map until initialize runs, so getNameToPlugins returns null before then.
    return new ResourcePluginManager() {
      private Map<String, ResourcePlugin> nameToPlugins;

      @Override
      public void initialize(Context context) throws YarnException {
        // The plugin is built with the context's configuration and initialized before it goes into
        // the map. If initialize throws, nameToPlugins stays unset and the YarnException reaches
        // the caller.
        ResourcePlugin plugin = ReflectionUtils.newInstance(pluginClass, context.getConf());
        plugin.initialize(context);
        nameToPlugins = Collections.singletonMap(ResourceInformation.GPU_URI, plugin);
      }

      @Override
      public synchronized Map<String, ResourcePlugin> getNameToPlugins() {
        return nameToPlugins;
      }
    };
  }

  @Override
  protected ContainerManagerImpl createContainerManager(Context context, ContainerExecutor exec,
      DeletionService del, NodeStatusUpdater nodeStatusUpdater,
      ApplicationACLsManager aclsManager, LocalDirsHandlerService dirsHandler) {
    Configuration conf = getConfig();
    // This follows the same pattern as the plugin key: with the key unset, the stock
    // ContainerManagerImpl is built unchanged.
    Class<? extends ContainerMonitorFactory> factoryClass =
        conf.getClass(CONTAINER_MONITOR_FACTORY_CLASS, null, ContainerMonitorFactory.class);
    if (factoryClass == null) {
      return super.createContainerManager(context, exec, del, nodeStatusUpdater, aclsManager,
          dirsHandler);
    }
    // One factory is created per container manager, with the node's configuration, and the
    // anonymous subclass below captures it.
    ContainerMonitorFactory factory = ReflectionUtils.newInstance(factoryClass, conf);
    return new ContainerManagerImpl(context, exec, del, nodeStatusUpdater, metrics, dirsHandler) {
      @Override
      protected ContainersMonitor createContainersMonitor(ContainerExecutor executor) {
        // dispatcher and this.context are fields inherited from ContainerManagerImpl, so the
        // monitor gets the container manager's own dispatcher and node context together with the
        // executor passed in.
        return factory.getContainerMonitor(executor, dispatcher, this.context);
      }
    };
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = new YarnConfiguration();
    // GenericOptionsParser writes the generic command-line options into conf in place; the parser
    // object itself is not kept.
    new GenericOptionsParser(conf, args);
    SharedResourceNodeManager nodeManager = new SharedResourceNodeManager();
    // The hook is registered before init, so a JVM shutdown during init or start still stops the
    // composite service.
    ShutdownHookManager.get().addShutdownHook(
        new CompositeService.CompositeServiceShutdownHook(nodeManager), SHUTDOWN_HOOK_PRIORITY);
    nodeManager.init(conf);
    nodeManager.start();
  }
}
