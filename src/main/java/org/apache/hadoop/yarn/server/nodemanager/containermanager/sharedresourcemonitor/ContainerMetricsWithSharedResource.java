/*
 * Keeps one metrics object per container that adds GPU figures to that container's standard
 * ContainerMetrics. On first use for a container id, forContainer creates the ContainerMetrics and
 * stores the new object in a static map. The constructor registers a GPU memory stat, a GPU memory
 * limit gauge and one memory stat per GPU slot in the ContainerMetrics registry. CPU, memory,
 * duration and limit calls pass straight to the wrapped ContainerMetrics, while identifying
 * strings become registry tags that keep their first value. finished removes the container from
 * the map, so a later forContainer call builds a fresh object.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import static org.apache.hadoop.metrics2.lib.Interns.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hadoop.metrics2.MetricsInfo;
import org.apache.hadoop.metrics2.annotation.Metric;
import org.apache.hadoop.metrics2.lib.MetricsRegistry;
import org.apache.hadoop.metrics2.lib.MutableGaugeInt;
import org.apache.hadoop.metrics2.lib.MutableStat;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ContainerMetrics;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.SharedResourceMonitorBase;

class ContainerMetricsWithSharedResource {

  /**
   * Cache keyed by container id. It is used only under the class lock, which forContainer holds as
   * a static synchronized method and finished takes explicitly.
   */
  private static final Map<ContainerId,
      ContainerMetricsWithSharedResource> INSTANCE_MAP = new HashMap<>();

  private static final String GMEM_LIMIT_METRIC_NAME = "gMemLimitMBs";
  private static final String GPUMEM_USAGE_METRIC_NAME = "gpuMemUsageMBs";
  private static final MetricsInfo APPLICATION_ID =
      info("ApplicationId", "Application Id");
  /**
   * Holds one tag descriptor per GPU slot, named GpuModel_00, GpuModel_01 and so on, and indexed
   * by GPU position for recordGpuModel.
   */
  private static final List<MetricsInfo> GPU_MODEL_METRICS_INFOS =
      getGpuModelMetricsInfos();
  private static final MetricsInfo TASK_NAME = info("TaskName",
      "The name of sub task, like ps or workder");
  private static final MetricsInfo TASK_INDEX = info("TaskIndex",
      "The index of sub task, like 01 or 02 of ps");
  private static final MetricsInfo ALLOCATED_GPUS = info("AllocatedGpus",
      "Allocated Gpus' Indexes, joined by comman, like 0,4,7");

  private ContainerMetrics metrics;
  private final ContainerId containerId;
  @Metric
  private MutableGaugeInt gMemLimitMbs;
  @Metric
  private MutableStat gpuMemMBsStat;
  /**
   * Holds DEFAULT_GPU_MAX_COUNT stats; position i is the stat registered as gpuMemUsageMBs plus i
   * in two digits, so position 3 is gpuMemUsageMBs03.
   */
  private List<MutableStat> gpuStats = new ArrayList<>();

  private ContainerMetricsWithSharedResource(
      ContainerId containerId, ContainerMetrics metrics) {
    this.metrics = metrics;
    this.containerId = containerId;

    // All stats and gauges below go into the wrapped ContainerMetrics registry, so they are
    // published with that container's record.
    MetricsRegistry registry = SharedResourceMonitorBase.getRegistry(metrics);
    gpuMemMBsStat =
        registry.newStat(GPUMEM_USAGE_METRIC_NAME, "GPU memory stats",
            "Usage", "MBs", false);
    gMemLimitMbs = registry.newGauge(GMEM_LIMIT_METRIC_NAME,
        "GPU memory limit in MBs", 0);

    // Add statistics stats for each gpu to registry.
    for (int i = 0; i < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; i++) {
      gpuStats.add(registry.newStat(String.format(Locale.ROOT,"%s%02d",
          GPUMEM_USAGE_METRIC_NAME, i),
          String.format(Locale.ROOT,"GPU %02d memory stats", i),
          "Usage", "MBs", false));
    }
  }

  /**
   * Returns the cached object when one exists; flushPeriodMs and delayMs take effect only when the
   * object is first built for this container id.
   */
  static synchronized
  ContainerMetricsWithSharedResource forContainer(ContainerId containerId,
      long flushPeriodMs, long delayMs) {
    ContainerMetricsWithSharedResource instance =
        INSTANCE_MAP.get(containerId);
    if (instance != null) {
      return instance;
    }
    ContainerMetrics metrics = ContainerMetrics
        .forContainer(containerId, flushPeriodMs, delayMs);
    instance = new ContainerMetricsWithSharedResource(
        containerId, metrics);
    INSTANCE_MAP.put(containerId, instance);

    return instance;
  }

  /**
   * Takes the class lock for the map, as forContainer does.
   */
  synchronized void finished() {
    synchronized (ContainerMetricsWithSharedResource.class) {
      INSTANCE_MAP.remove(this.containerId);
    }
  }

  void recordMemoryUsage(int memoryMBs) {
    metrics.recordMemoryUsage(memoryMBs);
  }

  void recordCpuUsage(int totalPhysicalCpuPercent,
      int milliVcoresUsed) {
    metrics.recordCpuUsage(totalPhysicalCpuPercent, milliVcoresUsed);
  }

  void recordStateChangeDurations(long launchDuration,
      long localizationDuration) {
    metrics.recordStateChangeDurations(launchDuration, localizationDuration);
  }

  void recordResourceLimit(int vmemLimit,
      int pmemLimit, int cpuVcores) {
    metrics.recordResourceLimit(vmemLimit, pmemLimit, cpuVcores);
  }

  void recordGpuMemLimit(int gMemLimitMbs) {
    this.gMemLimitMbs.set(gMemLimitMbs);
  }

  private static List<MetricsInfo> getGpuModelMetricsInfos() {
    ArrayList<MetricsInfo> lstInfos =
        new ArrayList<>(SharedResourceConstants.DEFAULT_GPU_MAX_COUNT);
    for (int i = 0; i < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; i++) {
      lstInfos.add(info(String.format(Locale.ROOT,"GpuModel_%02d", i),
          String.format(Locale.ROOT,"Gpu Model - %02d", i)));
    }
    return lstInfos;
  }

  /**
   * Sets a tag only when the registry has none of that name, so the first recorded value wins and
   * any later value, even a different one, is ignored.
   */
  private void recordByTag(MetricsInfo info, String record) {
    if (SharedResourceMonitorBase.getRegistry(metrics).getTag(info.name()) == null) {
      SharedResourceMonitorBase.getRegistry(metrics).tag(info, record);
    }
  }

  void recordApplicationId(String appId) {
    recordByTag(APPLICATION_ID, appId);
  }

  /**
   * gpuIndex must lie between 0 and DEFAULT_GPU_MAX_COUNT - 1, or the list lookup throws
   * IndexOutOfBoundsException.
   */
  void recordGpuModel(int gpuIndex, String model) {
    recordByTag(GPU_MODEL_METRICS_INFOS.get(gpuIndex), model);
  }

  void recordTaskName(String taskName) {
    recordByTag(TASK_NAME, taskName);
  }

  void recordTaskIndex(String taskIndex) {
    recordByTag(TASK_INDEX, taskIndex);
  }

  void recordAllocatedGpus(String allocatedGpus) {
    recordByTag(ALLOCATED_GPUS, allocatedGpus);
  }

  /**
   * Negative readings are dropped rather than added to the stat.
   */
  void recordGPUMemoryUsage(int memoryMBs) {
    if (memoryMBs >= 0) {
      gpuMemMBsStat.add(memoryMBs);
    }
  }

  /**
   * Applies the same rule for negative values; gpuIndex selects the per-GPU stat and must be
   * within the list bounds.
   */
  void recordGPUMemoryUsage(int gpuIndex, int memoryMBs) {
    if (memoryMBs >= 0) {
      gpuStats.get(gpuIndex).add(memoryMBs);
    }
  }
}
