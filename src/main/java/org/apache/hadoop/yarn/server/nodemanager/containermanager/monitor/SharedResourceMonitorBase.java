/*
 * Gives a containers monitor written on top of ContainersMonitorImpl the settings, container
 * tracking, event handling and monitoring-thread helpers it needs. serviceInit reads the
 * intervals, metrics settings, CPU share and vmem ratio, and decides containersMonitorEnabled.
 * handle then either forwards every event to ContainersMonitorImpl, or keeps trackingContainers
 * itself through start, stop and resize events. The subclass writes the monitoring thread's loop.
 * Its helpers attach each container's pid and process tree, report usage, and format kill
 * messages, while setContainersUtilization stores the totals that getContainersUtilization
 * returns.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.metrics2.lib.MetricsRegistry;
import org.apache.hadoop.util.StringUtils.TraditionalBinaryPrefix;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ResourceUtilization;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.event.Dispatcher;
import org.apache.hadoop.yarn.server.nodemanager.ContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.Container;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerImpl;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.runtime.ContainerExecutionException;
import org.apache.hadoop.yarn.server.nodemanager.timelineservice.NMTimelinePublisher;
import org.apache.hadoop.yarn.server.nodemanager.util.NodeManagerHardwareUtils;
import org.apache.hadoop.yarn.util.ResourceCalculatorPlugin;
import org.apache.hadoop.yarn.util.ResourceCalculatorProcessTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part of ContainersMonitorImpl a containers monitor of its own builds on: the settings, the
 * tracked containers, their start, stop and limit changes, and the helpers of the monitoring
 * thread. With monitoring off, events go to ContainersMonitorImpl.
 */
public abstract class SharedResourceMonitorBase extends ContainersMonitorImpl {

  private static final Logger LOG = LoggerFactory.getLogger(SharedResourceMonitorBase.class);

  protected Configuration conf;
  /**
   * Measured in milliseconds. The container-monitor interval wins, and the general
   * resource-monitor interval is its fallback; zero or less turns monitoring off.
   */
  protected long monitoringInterval;
  protected ResourceCalculatorPlugin resourceCalculatorPlugin;
  /**
   * Null when the key is unset; it is then passed as null to ResourceCalculatorProcessTree.
   */
  protected Class<? extends ResourceCalculatorProcessTree> processTreeClass;
  protected boolean containersMonitorEnabled;
  protected boolean containerMetricsEnabled;
  protected long containerMetricsPeriodMs;
  protected long containerMetricsUnregisterDelayMs;
  protected long maxVCoresAllottedForContainers;
  protected int nodeCpuPercentageForYARN;
  protected float vmemRatio;
  protected final Context context;
  protected final Dispatcher eventDispatcher;
  /**
   * Volatile so that a write made on one thread is seen by the monitoring thread without locking.
   */
  protected volatile boolean stopped;
  protected MonitoringThread monitoringThread;
  /**
   * The event handler writes it and the monitoring-thread helpers read its entries, hence a
   * ConcurrentHashMap. An entry exists only between a container's start and stop events.
   */
  protected final Map<ContainerId, ProcessTreeInfo> trackingContainers = new ConcurrentHashMap<>();
  private final ContainerExecutor containerExecutor;
  /**
   * Starts at zero usage. getContainersUtilization returns the object setContainersUtilization
   * last stored, not a copy.
   */
  private ResourceUtilization containersUtilization = ResourceUtilization.newInstance(0, 0, 0f);

  public SharedResourceMonitorBase(ContainerExecutor exec, AsyncDispatcher dispatcher,
      Context context) {
    // The same executor, dispatcher and context are also kept here for this class and its
    // subclasses.
    super(exec, dispatcher, context);
    this.containerExecutor = exec;
    this.eventDispatcher = dispatcher;
    this.context = context;
  }

  /** The registry of a container's stock metrics, which the class keeps package-private. */
  public static MetricsRegistry getRegistry(ContainerMetrics metrics) {
    // This compiles only because this class is in the same package as ContainerMetrics.
    return metrics.registry;
  }

  @Override
  protected void serviceInit(Configuration myConf) throws Exception {
    // super.serviceInit runs first so that the stock monitor is configured for the fallback path
    // handle takes when monitoring is off.
    super.serviceInit(myConf);
    conf = myConf;
    monitoringInterval = conf.getLong(YarnConfiguration.NM_CONTAINER_MON_INTERVAL_MS,
        conf.getLong(YarnConfiguration.NM_RESOURCE_MON_INTERVAL_MS,
            YarnConfiguration.DEFAULT_NM_RESOURCE_MON_INTERVAL_MS));
    resourceCalculatorPlugin = ResourceCalculatorPlugin.getContainersMonitorPlugin(conf);
    processTreeClass = conf.getClass(YarnConfiguration.NM_CONTAINER_MON_PROCESS_TREE, null,
        ResourceCalculatorProcessTree.class);
    containerMetricsEnabled = conf.getBoolean(YarnConfiguration.NM_CONTAINER_METRICS_ENABLE,
        YarnConfiguration.DEFAULT_NM_CONTAINER_METRICS_ENABLE);
    containerMetricsPeriodMs = conf.getLong(YarnConfiguration.NM_CONTAINER_METRICS_PERIOD_MS,
        YarnConfiguration.DEFAULT_NM_CONTAINER_METRICS_PERIOD_MS);
    containerMetricsUnregisterDelayMs = conf.getLong(
        YarnConfiguration.NM_CONTAINER_METRICS_UNREGISTER_DELAY_MS,
        YarnConfiguration.DEFAULT_NM_CONTAINER_METRICS_UNREGISTER_DELAY_MS);
    maxVCoresAllottedForContainers = getVCoresAllocatedForContainers();
    nodeCpuPercentageForYARN = NodeManagerHardwareUtils.getNodeCpuPercentage(conf);
    vmemRatio = getVmemRatio();
    // The flag and a positive interval are both needed. For example, an interval of 0 disables
    // monitoring even with the flag true, and every event then goes to ContainersMonitorImpl.
    containersMonitorEnabled = conf.getBoolean(YarnConfiguration.NM_CONTAINER_MONITOR_ENABLED,
        YarnConfiguration.DEFAULT_NM_CONTAINER_MONITOR_ENABLED) && monitoringInterval > 0;
  }

  protected boolean isResourceCalculatorAvailable() {
    // Probes with pid "0" only to learn whether a process tree can be built at all with the
    // configured class; null from the plugin or the probe means no resource calculation.
    return resourceCalculatorPlugin != null && ResourceCalculatorProcessTree
        .getResourceCalculatorProcessTree("0", processTreeClass, conf) != null;
  }

  /** Over twice the limit, or its processes older than one turn over the limit. */
  protected boolean isProcessTreeOverLimit(String containerId, long currentMemUsage,
      long curMemUsageOfAgedProcesses, long memLimit) {
    // Take a 1 GB limit. Total usage of 2.5 GB trips the first test, and 1.5 GB held by aged
    // processes trips the second. A total of 1.8 GB with 0.9 GB aged passes both.
    if (currentMemUsage > 2 * memLimit || curMemUsageOfAgedProcesses > memLimit) {
      LOG.warn("Process tree for container {} is over its limit {}: usage {}, of aged processes {}",
          containerId, memLimit, currentMemUsage, curMemUsageOfAgedProcesses);
      return true;
    }
    return false;
  }

  @Override
  public ResourceUtilization getContainersUtilization() {
    return containersUtilization;
  }

  protected void setContainersUtilization(ResourceUtilization utilization) {
    containersUtilization = utilization;
  }

  @Override
  public void handle(ContainersMonitorEvent monitoringEvent) {
    // With monitoring disabled, nothing is added to trackingContainers and the stock monitor
    // handles every event.
    if (!containersMonitorEnabled) {
      super.handle(monitoringEvent);
      return;
    }
    ContainerId containerId = monitoringEvent.getContainerId();
    switch (monitoringEvent.getType()) {
    case START_MONITORING_CONTAINER:
      onStartMonitoringContainer(monitoringEvent, containerId);
      break;
    case STOP_MONITORING_CONTAINER:
      onStopMonitoringContainer(monitoringEvent, containerId);
      break;
    case CHANGE_MONITORING_CONTAINER_RESOURCE:
      // A resize for a container that is not tracked, because it already stopped or never started,
      // is ignored.
      ProcessTreeInfo info = trackingContainers.get(containerId);
      if (info != null) {
        updateContainerMetrics(monitoringEvent);
        ChangeMonitoringContainerResourceEvent change =
            (ChangeMonitoringContainerResourceEvent) monitoringEvent;
        // The new size is in MB, and shifting by 20 gives bytes, so 2048 MB becomes 2147483648.
        // The vmem limit is that figure times vmemRatio, truncated to long.
        long pmemLimit = change.getResource().getMemorySize() << 20;
        info.setResourceLimit(pmemLimit, (long) (pmemLimit * vmemRatio));
      }
      break;
    default:
      break;
    }
  }

  protected void onStartMonitoringContainer(ContainersMonitorEvent monitoringEvent,
      ContainerId containerId) {
    ContainerStartMonitoringEvent startEvent = (ContainerStartMonitoringEvent) monitoringEvent;
    updateContainerMetrics(monitoringEvent);
    // The pid and process tree start null and are filled by initializeProcessTrees once the
    // container's process exists; the limits and vcores come from the start event.
    trackingContainers.put(containerId, new ProcessTreeInfo(containerId, null, null,
        startEvent.getVmemLimit(), startEvent.getPmemLimit(), startEvent.getCpuVcores()));
  }

  protected void onStopMonitoringContainer(ContainersMonitorEvent monitoringEvent,
      ContainerId containerId) {
    LOG.info("Stopping resource-monitoring for {}", containerId);
    updateContainerMetrics(monitoringEvent);
    // Metrics are finished before the entry is removed, and removing a container that is not
    // tracked does nothing.
    trackingContainers.remove(containerId);
  }

  /** Finishes the container's stock metrics when its monitoring stops. */
  protected void updateContainerMetrics(ContainersMonitorEvent monitoringEvent) {
    // Only stop events do anything, and only when container metrics are enabled; start and resize
    // calls return at once.
    if (!containerMetricsEnabled || monitoringEvent == null
        || monitoringEvent.getType() != ContainersMonitorEventType.STOP_MONITORING_CONTAINER) {
      return;
    }
    // A container with no registered metrics is skipped.
    ContainerMetrics metrics = ContainerMetrics.getContainerMetrics(monitoringEvent.getContainerId());
    if (metrics != null) {
      // isForReInit is passed on so the metrics know the stop is part of a re-initialization.
      metrics.finished(((ContainerStopMonitoringEvent) monitoringEvent).isForReInit());
    }
  }

  /** A tracked container: its process, process tree and memory limits. */
  public static class ProcessTreeInfo {
    /**
     * Null until initializeProcessTrees finds the container's process.
     */
    private String pid;
    private ResourceCalculatorProcessTree processTree;
    private long vmemLimit;
    private long pmemLimit;

    public ProcessTreeInfo(ContainerId containerId, String pid,
        ResourceCalculatorProcessTree processTree, long vmemLimit, long pmemLimit, int cpuVcores) {
      this.pid = pid;
      this.processTree = processTree;
      this.vmemLimit = vmemLimit;
      this.pmemLimit = pmemLimit;
    }

    public String getPID() {
      return pid;
    }

    public void setPid(String pid) {
      this.pid = pid;
    }

    public ResourceCalculatorProcessTree getProcessTree() {
      return processTree;
    }

    public void setProcessTree(ResourceCalculatorProcessTree processTree) {
      this.processTree = processTree;
    }

    public synchronized long getVmemLimit() {
      return vmemLimit;
    }

    public synchronized long getPmemLimit() {
      return pmemLimit;
    }

    /**
     * Package-private and called from handle on a resize; the lock is shared with the two
     * synchronized getters.
     */
    synchronized void setResourceLimit(long pmemLimit, long vmemLimit) {
      this.pmemLimit = pmemLimit;
      this.vmemLimit = vmemLimit;
    }
  }

  /** The monitoring thread, whose loop the subclass writes; these are its helpers. */
  protected class MonitoringThread extends Thread {

    public MonitoringThread() {
      // Names the thread "Container Monitor".
      super("Container Monitor");
    }

    /** Finds the process of a container not yet traced and builds its process tree. */
    protected void initializeProcessTrees(Map.Entry<ContainerId, ProcessTreeInfo> entry)
        throws ContainerExecutionException {
      ContainerId containerId = entry.getKey();
      ProcessTreeInfo ptInfo = entry.getValue();
      // A set pid means the container is already set up, so after one successful lookup this
      // returns at once.
      if (ptInfo.getPID() != null) {
        return;
      }
      String pId = containerExecutor.getProcessId(containerId);
      // The executor may not know the process yet. The entry then stays without a pid, and a later
      // call tries again.
      if (pId == null) {
        return;
      }
      ptInfo.setPid(pId);
      // The tree can still be null here, the same case that isResourceCalculatorAvailable probes
      // for.
      ptInfo.setProcessTree(ResourceCalculatorProcessTree
          .getResourceCalculatorProcessTree(pId, processTreeClass, conf));
      if (containerMetricsEnabled) {
        // The metrics use the period and unregister delay read in serviceInit.
        ContainerMetrics.forContainer(containerId, containerMetricsPeriodMs,
            containerMetricsUnregisterDelayMs).recordProcessId(pId);
      }
      Container container = context.getContainers().get(containerId);
      if (container != null) {
        String[] ipAndHost = containerExecutor.getIpAndHost(container);
        // Both ip and host must be present; otherwise the container's values are left unchanged
        // and the array is logged.
        if (ipAndHost != null && ipAndHost[0] != null && ipAndHost[1] != null) {
          container.setIpAndHost(ipAndHost);
        } else {
          LOG.info("Can not get both ip and hostname: {}", Arrays.toString(ipAndHost));
        }
      }
    }

    /** Hands the usage to the container's timeline publisher, if it has one. */
    protected void reportResourceUsage(ContainerId containerId, long currentPmemUsage,
        float cpuUsagePercentPerCore) {
      Container container = context.getContainers().get(containerId);
      // Only ContainerImpl exposes a timeline publisher. A container of another type, or one no
      // longer in the context, reports nothing.
      if (container instanceof ContainerImpl) {
        NMTimelinePublisher publisher = ((ContainerImpl) container).getNMTimelinePublisher();
        if (publisher != null) {
          publisher.reportContainerResourceUsage(container, currentPmemUsage,
              cpuUsagePercentPerCore);
        }
      }
    }

    protected String formatErrorMessage(String memTypeExceeded, String usageString, String pId,
        ContainerId containerId, ResourceCalculatorProcessTree pTree, long delta) {
      // %S prints the memory type in upper case. The message ends with the process-tree dump, so
      // pTree must not be null.
      return String.format("Container [pid=%s,containerID=%s] is running %dB beyond the '%S' "
          + "memory limit. ", pId, containerId, delta, memTypeExceeded)
          + "Current usage: " + usageString + ". Killing container.\n"
          + "Dump of the process-tree for " + containerId + " :\n" + pTree.getProcessTreeDump();
    }

    protected String formatUsageString(long currentVmemUsage, long vmemLimit,
        long currentPmemUsage, long pmemLimit) {
      // Each figure is scaled to a binary prefix with one decimal place, physical memory first and
      // then virtual, each as usage "of" limit.
      return TraditionalBinaryPrefix.long2String(currentPmemUsage, "", 1) + "B of "
          + TraditionalBinaryPrefix.long2String(pmemLimit, "", 1) + "B physical memory used; "
          + TraditionalBinaryPrefix.long2String(currentVmemUsage, "", 1) + "B of "
          + TraditionalBinaryPrefix.long2String(vmemLimit, "", 1) + "B virtual memory used";
    }
  }
}
