/*
 * Holds node-level metrics for shared resources as a lazily created, process-wide singleton
 * registered with the default metrics system. Other code stores the node's total resource and
 * fills the shared GPU attribute map. recordNodeMetrics then copies memory, vcores and GPU amount
 * into gauges. Once GPU data is present, it also tags the GPU model and adds one health sample per
 * GPU slot. Health stats exist for every slot up to the configured maximum, whether or not a
 * device occupies it.
 */
package org.apache.hadoop.yarn.server.nodemanager.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.metrics2.MetricsInfo;
import org.apache.hadoop.metrics2.MetricsSystem;
import org.apache.hadoop.metrics2.annotation.Metric;
import org.apache.hadoop.metrics2.annotation.Metrics;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.metrics2.lib.Interns;
import org.apache.hadoop.metrics2.lib.MetricsRegistry;
import org.apache.hadoop.metrics2.lib.MutableGaugeInt;
import org.apache.hadoop.metrics2.lib.MutableStat;
import org.apache.hadoop.metrics2.source.JvmMetrics;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceInformation;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuHealth;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuAPI;

@Metrics(about = "Metrics for node manager", context = "yarnsharedresource")
public class NodeManagerMetricsForSharedResource {

  public final static MetricsInfo GPU_MODEL = Interns
      .info("GpuModel", "GPU model installed on the node");

  /**
   * Volatile so the double-checked locking in getInstance never exposes a partly built object.
   */
  private volatile static NodeManagerMetricsForSharedResource instance = null;

  final MetricsRegistry registry;
  @Metric("# of GPU devices")
  MutableGaugeInt totalGpuDeviceAmt;

  @Metric("# of total VCores")
  MutableGaugeInt totalVCores;

  @Metric("total memory in MB")
  MutableGaugeInt totalMem;

  /**
   * One stat per possible GPU index, filled in the constructor; recordGpuHealth relies on its size
   * matching the health array.
   */
  private List<MutableStat> gpuHealth = new ArrayList<>();

  private Resource totalResource = null;

  /** Attributes of the node's yarn.io/gpu resource, which 3.2.4's ResourceInformation lacks. */
  private final Map<String, String> gpuAttributes = new ConcurrentHashMap<>();

  private NodeManagerMetricsForSharedResource() {
    registry = new MetricsRegistry("NodeManager");

    for (int i = 0; i < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; i++) {
      // Names are the health prefix plus a two-digit index, such as prefix00 for GPU 0, and each
      // stat starts with one HEALTH_BUTT sample.
      MutableStat stat = registry
          .newStat(String.format(Locale.ROOT, "%s%02d", SharedResourceConstants.GPU_HEALTH_METRICS, i),
              String.format(Locale.ROOT, "GPU %02d health state", i),
              "gpuHealth", "");
      stat.add(GpuHealth.HEALTH_BUTT.value());
      gpuHealth.add(stat);
    }
  }

  public static NodeManagerMetricsForSharedResource getInstance() {
    if (instance == null) {
      synchronized (NodeManagerMetricsForSharedResource.class) {
        if (instance == null) {
          instance = create();
        }
      }
    }
    return instance;
  }

  private static NodeManagerMetricsForSharedResource create() {
    return create(DefaultMetricsSystem.instance());
  }

  private static NodeManagerMetricsForSharedResource create(MetricsSystem ms) {
    JvmMetrics.initSingleton("NodeManager", null);
    // register returns the source it was given, so the singleton is the registered instance.
    return ms.register(new NodeManagerMetricsForSharedResource());
  }

  /**
   * Totals are written whenever a resource is set, but GPU model and health only once
   * needNodeRecord holds.
   */
  public void recordNodeMetrics(int[] health) {
    recordTotalResource();
    recordGpuResource(health);
  }

  private void recordGpuResource(int[] health) {
    if (!needNodeRecord()) {
      return;
    }

    recordGpuModel();
    recordGpuHealth(health);
  }

  private void recordGpuModel() {
    // The model tag is written at most once, and a blank or missing name leaves it unset so a
    // later call tries again.
    if (this.registry.getTag(GPU_MODEL.name()) != null) {
      return;
    }

    String gpuModelName = gpuAttributes.get(SharedResourceConstants.DTF_GPU_DEVICE_NAME);

    if (gpuModelName != null && !gpuModelName.trim().isEmpty()) {
      this.registry.tag(GPU_MODEL, gpuModelName);
    }
  }

  private void recordTotalResource() {
    if (totalResource == null) {
      return;
    }
    // Memory is narrowed to int for the gauge.
    totalMem.set((int) totalResource.getMemorySize());
    totalVCores.set(totalResource.getVirtualCores());
    // Without global GPU support the GPU gauge reads 0, even if the resource carries a GPU value.
    if (SharedGpuAPI.getGlobalGpuSupported()) {
      totalGpuDeviceAmt
          .set((int) totalResource.getResourceValue(ResourceInformation.GPU_URI));
    } else {
      totalGpuDeviceAmt.set(0);
    }
  }

  /**
   * Returns the live map, not a copy; the update handler writes CPU type, GPU model and UUIDs into
   * it directly.
   */
  public Map<String, String> getGpuAttributes() {
    return gpuAttributes;
  }

  public void setTotalResource(Resource totalResource) {
    this.totalResource = totalResource;
  }

  private void recordGpuHealth(int[] health) {
    // An array whose length differs from the slot count is ignored, and every slot gets a
    // HEALTH_BUTT sample instead.
    if (health.length != gpuHealth.size()) {
      for (MutableStat stat : gpuHealth) {
        stat.add(GpuHealth.HEALTH_BUTT.value());
      }
      return;
    }
    for (int index = 0; index < gpuHealth.size(); index++) {
      gpuHealth.get(index).add(health[index]);
    }
  }

  /**
   * True only after setTotalResource, with global GPU support, and once the device-name key
   * exists, even with an empty value.
   */
  private Boolean needNodeRecord() {
    return totalResource != null && SharedGpuAPI.getGlobalGpuSupported()
        && gpuAttributes.containsKey(SharedResourceConstants.DTF_GPU_DEVICE_NAME);
  }
}
