/*
 * Runs a consumer thread that takes raw metric records from a shared blocking queue. It keeps only
 * records naming an operation already in the shared map and folds their cost and outcome into that
 * operation's counters, minimum, maximum, slowest call and failed calls. The map is shared with
 * other threads, so updates lock on the map itself. close() only clears the running flag, so a
 * thread blocked in take() waits until another record arrives or it is interrupted.
 */
package org.apache.hadoop.fs.obs.metrics;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.fs.obs.BasicMetricsConsumer;
import org.apache.hadoop.fs.obs.pojo.OBSAMetricRecord;
import org.slf4j.Logger;

public class MetricsComputer extends Thread {

  private static final Logger LOG = OBSAMetricsProvider.LOG;
  private final String appInfo;
  private final HashMap<String, OBSAOperationMetrics> opMetricsMap;
  private final LinkedBlockingQueue<BasicMetricsConsumer.MetricRecord> recordQueue;
  /**
   * Volatile so that the loop in run() sees a close() made from another thread.
   */
  private volatile Boolean isRunning = true;

  public MetricsComputer(String appInfo,
                         HashMap<String, OBSAOperationMetrics> opMetricsMap,
                         LinkedBlockingQueue<BasicMetricsConsumer.MetricRecord> recordQueue) {
    super.setName("MetricsComputer");
    this.appInfo = appInfo;
    this.opMetricsMap = opMetricsMap;
    this.recordQueue = recordQueue;
  }

  @Override
  public void run() {
    LOG.debug("Start metricsComputer thread.");
    while (isRunning) {
      try {
        BasicMetricsConsumer.MetricRecord metricRecord = recordQueue.take();
        computeMetrics(metricRecord);
      } catch (InterruptedException e) {
        LOG.debug("MetricsComputer thread interrupted.");
      }
    }
  }

  private void updateOpMetricsMap(OBSAMetricRecord metric) {
    // computeMetrics returns early for names that have no map entry, so this lookup finds the
    // entry for the name.
    OBSAOperationMetrics opMetrics = opMetricsMap.get(metric.getOpName());
    long costTime = metric.getCostTime();
    synchronized (opMetricsMap) {
      opMetrics.getRunCounter().increment();
      opMetrics.getRunTime().addMillis(costTime);
      if (costTime < opMetrics.getMinTime().getTime()) {
        opMetrics.getMinTime().updateMillis(costTime);
      }
      if (costTime > opMetrics.getMaxTime().getTime()) {
        // On a new maximum, the slowest-call holder is added to when empty and replaced otherwise.
        opMetrics.getMaxTime().updateMillis(costTime);
        if (opMetrics.getMaxCostOp().isEmpty()) {
          opMetrics.getMaxCostOp().addMetric(metric);
        } else {
          opMetrics.getMaxCostOp().setMetric(metric);
        }
      }
      if (!metric.isOpSuccess()) {
        opMetrics.getFailedCounter().increment();
        opMetrics.getFailedOp().addMetric(metric);
      }
    }
  }

  void computeMetrics(BasicMetricsConsumer.MetricRecord metricRecord) {
    // Only operations that have an entry in opMetricsMap are recorded
    String opName = metricRecord.getOpName();
    // File systems and output streams both report "close", so the op type picks the map key. For
    // example, type "output" gives closeOutputStream, and other types keep "close".
    if (opName.equals("close")) {
      if (metricRecord.getOpType().equals("fs")) {
        opName = "closeFileSystem";
      }
      if (metricRecord.getOpType().equals("output")) {
        opName = "closeOutputStream";
      }
    }
    if (!opMetricsMap.containsKey(opName)) {
      return;
    }
    StringBuilder opDetails = new StringBuilder();
    opDetails.append("opType=").append(metricRecord.getOpType());
    opDetails.append(", appInfo=").append(appInfo);
    OBSAMetricRecord metric = new OBSAMetricRecord(opName,
        opDetails.toString(),
        metricRecord.isSuccess(),
        metricRecord.getCostTime());
    LOG.debug("Collect the metric: {}", metric.toString());
    updateOpMetricsMap(metric);
  }

  public void close() {
    LOG.debug("Stop metricsComputer thread.");
    if (!recordQueue.isEmpty()) {
      LOG.debug("The recordQueue is not empty.");
    }
    isRunning = false;
  }
}
