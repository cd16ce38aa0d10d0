/*
 * Turns Hadoop metrics records into SQL INSERT statements and passes each one to a shared
 * GaussdbSinkHelper through putRecord. putMetrics routes by record context. Node records go to
 * cluster_capability with host, GPU model, memory, vcores, GPU count and a merged GPU health
 * string. Container records go to resource_view with application and task tags, CPU, memory and
 * GPU usage. Each statement is built in two StringBuilders, one for column names and one for
 * values, which the helper methods extend in step. The target table and the GPU health array are
 * instance state reused across calls, and init must run before any node record arrives because it
 * allocates that array.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.configuration2.SubsetConfiguration;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.metrics2.AbstractMetric;
import org.apache.hadoop.metrics2.MetricsRecord;
import org.apache.hadoop.metrics2.MetricsSink;
import org.apache.hadoop.metrics2.MetricsTag;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuHealth;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store metrics in GaussdbDB.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class GaussdbSink implements MetricsSink {

  private static final Logger LOG =
      LoggerFactory.getLogger(GaussdbSink.class);
  /**
   * Static, so every sink instance in the process sends its statements through the same helper.
   */
  private static final GaussdbSinkHelper INSTANCE = new GaussdbSinkHelper();

  // Database table info
  private static final String NODE_METRICS_CONTEXT = "yarnsharedresource";
  private static final String NODE_METRICS_TABLE = "cluster_capability";
  private static final String CONTAINER_METRICS_CONTEXT = "container";
  private static final String CONTAINER_METRICS_TABLE = "resource_view";
  /**
   * Matches per-GPU health averages: the GPU_HEALTH_METRICS prefix, exactly
   * GPU_INDEX_METRICS_LENGTH digits, then Avg. INDEX_METRICS_BEGIN and INDEX_METRICS_END mark
   * where those digits sit for substring.
   */
  private static final String HEALTH_METRICS =
      String.format(Locale.ROOT, "%s[0-9]{%d}Avg", SharedResourceConstants.GPU_HEALTH_METRICS,
          SharedResourceConstants.GPU_INDEX_METRICS_LENGTH);
  private static final int INDEX_METRICS_BEGIN = SharedResourceConstants.GPU_HEALTH_METRICS.length();
  private static final int INDEX_METRICS_END =
      INDEX_METRICS_BEGIN + SharedResourceConstants.GPU_INDEX_METRICS_LENGTH;

  /**
   * Set from each record's context, so node and container records go to their own tables.
   */
  private String dbTable = null;
  /**
   * Health per GPU slot for the node record being processed, where -1 means no valid reading; it
   * is reset at the start of each node record.
   */
  private int[] gpuHealthArray;

  @Override
  public void flush() {
  }

  @Override
  public void init(SubsetConfiguration conf) {
    gpuHealthArray = new int[SharedResourceConstants.DEFAULT_GPU_MAX_COUNT];
  }

  @Override
  public void putMetrics(MetricsRecord metricsRecord) {

    LOG.debug("########## Start Put metric ##########");
    final String context = metricsRecord.context();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Going to put metricsRecord context: {} with name: {}",
          context, metricsRecord.name());
    }

    // A record with no context, or with a context other than the two handled below, produces no
    // statement.
    if (context == null || context.isEmpty()) {
      return;
    }

    if (context.equals(NODE_METRICS_CONTEXT)) {
      // cluster_capability
      dbTable = NODE_METRICS_TABLE;
      putYarnMetrics(metricsRecord);
    } else if (context.equals(CONTAINER_METRICS_CONTEXT)) {
      // resource_view
      dbTable = CONTAINER_METRICS_TABLE;
      putContainerMetrics(metricsRecord);
    }
  }

  // Doubles single quotes so a value cannot end its SQL string literal.
  private static String escapeSqlLiteral(String value) {
    // A null value stays null, which String.format then writes inside the quotes as the text null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Appends node_id for a Hostname tag and gpu_model for a GpuModel tag, matched
   * case-insensitively, and ignores other tags. Each match adds a leading comma to both builders,
   * so columns and values stay aligned.
   */
  private void getDBValueFromNodeMetricsTags(MetricsRecord metricsRecord,
      StringBuilder cols, StringBuilder values) {
    for (MetricsTag tag : metricsRecord.tags()) {
      final String tagName = tag.name();
      final String tagValue = tag.value();
      LOG.debug("Tag Name:{}; Value:{}", tagName, tagValue);

      if ("Hostname".equalsIgnoreCase(tagName)) {
        cols.append(", node_id");
        values.append(String.format(Locale.ROOT, ", '%s'",
            escapeSqlLiteral(tagValue)));
        continue;
      }
      if ("GpuModel".equalsIgnoreCase(tagName)) {
        cols.append(", gpu_model");
        values.append(String.format(Locale.ROOT, ", '%s'",
            escapeSqlLiteral(tagValue)));
      }
    }
  }

  /**
   * Maps TotalMem, TotalVCores and TotalGpuDeviceAmt to mem, cpu and gpu_amt as integers and
   * collects per-GPU health metrics into gpuHealthArray. gpu_health is written only if at least
   * one GPU had a valid reading.
   */
  private void getDBValueFromNodeMetrics(MetricsRecord metricsRecord,
      StringBuilder cols, StringBuilder values) {
    // Clearing first keeps readings from an earlier node record out of this one.
    clearGpuHealth();
    for (AbstractMetric metric : metricsRecord.metrics()) {
      final String metricsName = metric.name();
      final Number metricsValue = metric.value();
      LOG.debug("Metric Name:{}; Value:{}", metricsName, metricsValue);

      if ("TotalMem".equalsIgnoreCase(metricsName)) {
        cols.append(", mem");
        values.append(String.format(Locale.ROOT, ", %d",
            metricsValue.intValue()));
        continue;
      }
      if ("TotalVCores".equalsIgnoreCase(metricsName)) {
        cols.append(", cpu");
        values.append(String.format(Locale.ROOT, ", %d",
            metricsValue.intValue()));
        continue;
      }
      if ("TotalGpuDeviceAmt".equalsIgnoreCase(metricsName)) {
        cols.append(", gpu_amt");
        values.append(String.format(Locale.ROOT, ", %d",
            metricsValue.intValue()));
        continue;
      }
      // With a two-digit index length, a health metric whose digits are 03 gives gpuIndex 3.
      if (metricsName.matches(HEALTH_METRICS)) {
        final int gpuIndex = Integer.parseInt(metricsName
            .substring(INDEX_METRICS_BEGIN, INDEX_METRICS_END));
        final int value = metricsValue.intValue();
        recordGpuHealth(gpuIndex, value);
      }
    }
    final String healthString = mergeGpuHealth();
    if (!healthString.isEmpty()) {
      cols.append(", gpu_health");
      values.append(String.format(Locale.ROOT, ", '%s'", healthString));
    }
  }

  private void putYarnMetrics(MetricsRecord metricsRecord) {
    LOG.debug("Put Yarn Metrics");
    // sink_time is always the first column and takes the database's NOW(), giving INSERT INTO
    // cluster_capability (sink_time, node_id, ...) VALUES (NOW(), 'host', ...).
    StringBuilder cols = new StringBuilder("sink_time");
    StringBuilder values = new StringBuilder("NOW()");
    // get tag from NODE metrics
    this.getDBValueFromNodeMetricsTags(metricsRecord, cols, values);
    // get Metrics from NODE
    this.getDBValueFromNodeMetrics(metricsRecord, cols, values);

    // final statement
    final String statement = String
        .format(Locale.ROOT, "INSERT INTO %s (%s) VALUES (%s);",
            this.dbTable, cols.toString(), values.toString());
    LOG.debug(statement);
    INSTANCE.putRecord(statement);
  }

  /**
   * Out-of-range GPU indexes, and values outside NORMAL up to but not including HEALTH_BUTT, are
   * ignored and leave that slot at -1.
   */
  private void recordGpuHealth(int gpuIndex, int healthValue) {
    if (gpuIndex < 0 || gpuIndex >= SharedResourceConstants.DEFAULT_GPU_MAX_COUNT) {
      return;
    }
    if (healthValue < GpuHealth.NORMAL.value()
        || healthValue >= GpuHealth.HEALTH_BUTT.value()) {
      return;
    }
    gpuHealthArray[gpuIndex] = healthValue;
  }

  private void clearGpuHealth() {
    for (int i = 0; i < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; i++) {
      gpuHealthArray[i] = -1;
    }
  }

  /**
   * Merged format: <bitMask:health,health,health>, where the bit mask marks
   * the GPUs with a recorded health. The healths are sorted by gpu index.
   *
   * @return merged format health string.
   */
  private String mergeGpuHealth() {
    StringBuilder sb = new StringBuilder();
    BitSet bitSet = new BitSet(SharedResourceConstants.DEFAULT_GPU_MAX_COUNT);
    for (int i = 0; i < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; i++) {
      if (gpuHealthArray[i] >= GpuHealth.NORMAL.value()) {
        bitSet.set(i);
        sb.append(gpuHealthArray[i]);
        sb.append(",");
      }
    }

    if (sb.length() == 0) {
      // return empty
      return "";
    }
    // Bit i of the mask is set for each GPU with a health. For example, readings h0 on GPU 0 and
    // h2 on GPU 2 give mask 5 and the string 5:h0,h2, with the trailing comma cut off. Only the
    // first long of the mask is written.
    return String.format(Locale.ROOT, "%d:%s", bitSet.toLongArray()[0],
        sb.substring(0, sb.length() - 1));
  }

  /**
   * Adds GPU columns only when the record has a non-empty AllocatedGpus tag such as 0,4,7. Each
   * listed index starts at usage 0 and is updated from its GpuMemUsageMBs metric, rounded to an
   * int; metrics for unlisted GPUs are ignored.
   */
  private void getGpuColsInDBValues(MetricsRecord metricsRecord,
      StringBuilder cols, StringBuilder values) {
    String gpuModel = "";
    HashMap<Integer, Integer> gpuUsages = new HashMap<>();
    for (MetricsTag tag : metricsRecord.tags()) {
      final String tagName = tag.name();
      final String tagValue = tag.value();
      if ("AllocatedGpus".equals(tagName) && !tagValue.isEmpty()) {
        final String[] allocatedGpus = tagValue.trim().split(",");
        for (String g : allocatedGpus) {
          // Each comma-separated entry must parse as an integer, or Integer.parseInt throws
          // NumberFormatException; duplicate entries collapse into one key.
          gpuUsages.put(Integer.parseInt(g), 0);
        }
        continue;
      }
      // only get model from the first GPU
      if ("GpuModel_00".equalsIgnoreCase(tagName)) {
        gpuModel = tagValue;
      }
    }
    if (gpuUsages.isEmpty()) {
      // no gpu in container record. yarn::container
      // NO record
      return;
    }

    // get GPU usage
    for (AbstractMetric metric : metricsRecord.metrics()) {
      final String metricsName = metric.name();
      final Number metricsValue = metric.value();
      if (metricsName.matches("GpuMemUsageMBs[0-9]{2}AvgMBs")) {
        final int gpuIndex = Integer.parseInt(metricsName
            .substring(14, 16));
        if (gpuUsages.containsKey(gpuIndex)) {
          gpuUsages.put(gpuIndex, Math.round(metricsValue.floatValue()));
        }
      }
    }

    // keySet and values of the same HashMap iterate in matching order, so the nth index lines up
    // with the nth usage. GPUs 0 and 4 using 512 and 0 MBs could give gpu_index {0,4} and gpu_mem
    // {512,0}.
    if (!gpuUsages.isEmpty()) {
      String gpuIndex = StringUtils.join(",", gpuUsages.keySet());
      String gpuUsage = StringUtils.join(",", gpuUsages.values());
      String gpuInfo = String.format(Locale.ROOT, "index:[%s], used:[%s], "
          + "model:%s", gpuIndex, gpuUsage, gpuModel);
      cols.append(" ,gpu_index, gpu_mem, gpu_model, gpu_info");
      values.append(String.format(Locale.ROOT, " ,'{%s}', '{%s}', '%s', '%s'",
          gpuIndex, gpuUsage, escapeSqlLiteral(gpuModel),
          escapeSqlLiteral(gpuInfo)));

      LOG.debug("Get gpu usage:{}, gpu info: {}", gpuUsages, gpuInfo);
    }
  }

  /**
   * Returns false, and the caller writes nothing, when the ApplicationId tag is missing or empty.
   * Otherwise it appends the tag columns it found plus a computed instance_id.
   */
  private boolean getCheckDBValueFromContainerMetricsTags(
      MetricsRecord metricsRecord, StringBuilder cols, StringBuilder values) {
    // the <application_Id, task_name, task_index> work as a
    // group identify.
    String appId = "";
    String taskName = "";
    String taskIndex = "";
    for (MetricsTag tag : metricsRecord.tags()) {
      final String tagName = tag.name();
      final String tagValue = tag.value();
      LOG.debug("Tag Name:{}; Value:{}", tagName, tagValue);

      if ("ApplicationId".equalsIgnoreCase(tagName)) {
        appId = tagValue;
        cols.append(", application_id");
        values.append(String.format(Locale.ROOT, ", '%s'",
            escapeSqlLiteral(appId)));
        continue;
      }
      if ("TaskName".equalsIgnoreCase(tagName)) {
        taskName = tagValue;
        cols.append(", task_name");
        values.append(String.format(Locale.ROOT, ", '%s'",
            escapeSqlLiteral(taskName)));
        continue;
      }
      if ("TaskIndex".equalsIgnoreCase(tagName)) {
        taskIndex = tagValue;
        cols.append(", task_index");
        values.append(String.format(Locale.ROOT, ", '%s'",
            escapeSqlLiteral(taskIndex)));
        continue;
      }
      if ("Hostname".equalsIgnoreCase(tagName)) {
        cols.append(", node_id");
        values.append(String.format(Locale.ROOT, ", '%s'",
            escapeSqlLiteral(tagValue)));
      }
    }

    if (appId.isEmpty()) {
      // NO Application Id, skip record.
      return false;
    }
    // cacluate instance_id
    final String instanceId = this.getInstanceId(appId, taskName, taskIndex);
    cols.append(", instance_id");
    values.append(String.format(Locale.ROOT, ", '%s'",
        escapeSqlLiteral(instanceId)));
    return true;
  }

  private void getDBValueFromContainerMetrics(MetricsRecord metricsRecord,
      StringBuilder cols, StringBuilder values) {
    // Keeps only the average physical CPU percent and the average physical memory metrics, each
    // rounded to the nearest int.
    for (AbstractMetric metric : metricsRecord.metrics()) {
      final String metricsName = metric.name();
      final Number metricsValue = metric.value();
      LOG.debug("Metric Name:{}; Value:{}", metricsName, metricsValue);

      if ("PCpuUsagePercentAvgPercents".equalsIgnoreCase(metricsName)) {
        cols.append(", cpu");
        values.append(String.format(Locale.ROOT, ", %d",
            Math.round(metricsValue.floatValue())));
        continue;
      }
      if ("PMemUsageMBsAvgMBs".equalsIgnoreCase(metricsName)) {
        cols.append(", mem");
        values.append(String.format(Locale.ROOT, ", %d",
            Math.round(metricsValue.floatValue())));
      }
    }
  }

  private void putContainerMetrics(MetricsRecord metricsRecord) {
    // - insert <tags:application_id, task_name, task_index,
    //           instance_id, node_id>
    // - instance name is <application_id>_<task_name>_<task_index>
    LOG.debug("Put Container Metrics");
    StringBuilder cols = new StringBuilder("sink_time");
    StringBuilder values = new StringBuilder("NOW()");
    // get tag from Container metrics
    if (!getCheckDBValueFromContainerMetricsTags(metricsRecord, cols, values)) {
      return;
    }
    // get Metrics from Container
    this.getDBValueFromContainerMetrics(metricsRecord, cols, values);
    // get GPU Col in Database.
    this.getGpuColsInDBValues(metricsRecord, cols, values);
    // final statement
    final String statement = String
        .format(Locale.ROOT, "INSERT INTO %s (%s) VALUES (%s);",
            this.dbTable, cols.toString(), values.toString());
    LOG.debug(statement);
    INSTANCE.putRecord(statement);
  }

  /**
   * For example, app_1, ps and 01 give app_1_ps_01, and app_1 with an empty task name gives app_1.
   * An empty taskIndex with a task name still leaves a trailing underscore, as in app_1_ps_.
   */
  private String getInstanceId(String appId, String taskName, String taskIndex) {
    // instance_id is <app_id>_<task_name>_<task_index>;
    // without a task name it is the app_id alone.
    if (taskName == null || taskName.isEmpty()) {
      return appId;
    }
    // name value not checking.
    return String.format(Locale.ROOT,"%s_%s_%s", appId, taskName, taskIndex);
  }
}
