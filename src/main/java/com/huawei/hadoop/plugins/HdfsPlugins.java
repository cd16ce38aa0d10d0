/*
 * Finds service plugins for the host service and drives their lifecycle. On start, Java's
 * ServiceLoader lists every registered AbstractServicePlugin, and those whose getServiceClass
 * equals the host's runtime class are kept and started in discovery order. Stop and close then
 * forward to that same kept list.
 */
package com.huawei.hadoop.plugins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import org.apache.hadoop.util.ServicePlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin class for hdfs
 */
public class HdfsPlugins implements ServicePlugin {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(HdfsPlugins.class);

    /**
     * Plugin list
     */
    private List<AbstractServicePlugin> plugins = new ArrayList<>();

    @Override
    public void start(Object service) {
        // Find matched plugins
        ServiceLoader<AbstractServicePlugin> serviceLoader = ServiceLoader.load(AbstractServicePlugin.class);
        Iterator<AbstractServicePlugin> it = serviceLoader.iterator();
        while (it.hasNext()) {
            AbstractServicePlugin plugin = it.next();
            // Classes are compared with equals, so a plugin declared for a superclass of the
            // running service is not matched.
            if (Objects.equals(plugin.getServiceClass(), service.getClass())) {
                LOG.info("Find a plugin: {}", plugin);
                plugins.add(plugin);
            }
        }

        // Start plugins
        for (AbstractServicePlugin plugin : plugins) {
            LOG.info("Start a plugin: {}", plugin);
            // The plugin receives the same host object, which plugins such as the DataNode ones
            // cast to their service type.
            plugin.start(service);
        }
    }

    @Override
    public void stop() {
        // Only plugins matched in start are stopped; before start the list is empty and nothing
        // happens.
        for (AbstractServicePlugin plugin : plugins) {
            LOG.info("Stop a plugin: {}", plugin);
            plugin.stop();
        }
    }

    @Override
    public void close() throws IOException {
        for (AbstractServicePlugin plugin : plugins) {
            LOG.info("Close a plugin: {}", plugin);
            plugin.close();
        }
    }
}
