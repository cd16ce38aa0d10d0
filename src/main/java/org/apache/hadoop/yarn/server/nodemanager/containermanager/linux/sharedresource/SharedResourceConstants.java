/*
 * Shared string keys and numeric defaults for the shared-resource code. They cover placement
 * hints, GPU and NUMA allocation environment variables, Docker and batch settings, and a scheduler
 * property name. Nothing here holds state.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource;

/**
 * SharedResource Constant Class
 */
public class SharedResourceConstants {

  private SharedResourceConstants() {
    // Throws even when called through reflection, so no instance can exist.
    throw new IllegalStateException("Utility class");
  }

  static public final String SUPERIOR_PLACEMENT_HINTS = "SUPERIOR_PLACEMENT_HINTS";

  public static final String YARN_GPU_DEVICES = "YARN_GPU_DEVICES";

  public static final String YARN_GPU_VENDOR = "YARN_GPU_VENDOR";

  static public final String GPU_ALLOCATION_RATIO = "GPU_ALLOCATION_RATIO";

  static public final String SUPERIOR_GPU_ALLOCATION_INFO = "SUPERIOR_GPU_ALLOCATION_INFO";

  static public final String NUMA_ALLOCATION_INFO = "NUMA_ALLOCATION_INFO";

  static public final String NUMA_MEMORY_BIND = "NUMA_MEMORY_BIND";

  static public final String NUMA_CPU_BIND = "NUMA_CPU_BIND";

  static public final String NUMA_CMD_PATH = "NUMA_CMD_PATH";

  static public final int DEFAULT_GPU_BASE_UNIT = 100;

  /**
   * Max number of GPUs on a single node.
   */
  static public final int DEFAULT_GPU_MAX_COUNT = 32;

  // for docker
  public static final String DTF_GPU_DEVICE_NAME = "DTF_GPU_DEVICE_NAME";

  /**
   * The value lacks the DTF_ prefix that the constant's name carries.
   */
  public static final String DTF_CPU_TYPE = "CPU_TYPE";

  public static final String DTF_RESOURCE_TYPE = "DTF_RESOURCE_TYPE";

  /**
   * The value is DTF_GPU_UUIDS, shorter than the constant's name.
   */
  public static final String DTF_GPU_UUIDS_ORDER_BY_INDEX = "DTF_GPU_UUIDS";

  /**
   * The concatenation yields the single key
   * yarn.resourcemanager.scheduler.resources.gpus.base-unit.
   */
  public static final String RM_SCHEDULER_RESOURCE_GPU_BASE_UNIT = "yarn" +
          ".resourcemanager.scheduler.resources.gpus.base-unit";

  public static final int ORIGINAL_SCHEDULER_RESOURCE_GPU_BASE_UNIT = 1;

  public static final int DEFAULT_SCHEDULER_RESOURCE_GPU_BASE_UNIT = 100;

  // for batch docker
  public static final String BATCH_DOCKER_IMAGE = "BATCH_DOCKER_IMAGE";

  public static final String BATCH_SUBTASK_INDEX = "BATCH_SUBTASK_INDEX";

  public static final String BATCH_SUBTASK_NAME = "BATCH_SUBTASK_NAME";

  /**
   * Unlike the other keys, this value is in mixed case.
   */
  public static final String GPU_HEALTH_METRICS = "GpuHealthState";

  public static final int GPU_INDEX_METRICS_LENGTH = 2;
}
