/*
 * Runs a reporter thread that every interval drains the shared operation metrics into one record,
 * posts it as JSON to the server's record endpoint and tracks the sequence counter the server
 * returns. A slot id is fetched from the slot_id endpoint when the thread starts, and again
 * whenever the server answers with a negative counter. Reading the metrics resets them under the
 * map lock, so each record covers only the time since the last one. Socket failures beyond the
 * configured retry count mark the provider closed and end the loop.
 */
package org.apache.hadoop.fs.obs.metrics;

import com.huawei.mrs.common.OkHttpUtil;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hadoop.fs.obs.pojo.MetricsRecord;
import org.apache.hadoop.fs.obs.pojo.OBSARecord;
import org.slf4j.Logger;

public class MetricsSender extends Thread {

  private static final Logger LOG = OBSAMetricsProvider.LOG;
  /**
   * Milliseconds between reports: 30000 ms is thirty seconds.
   */
  private static final long INTERVAL = 30000L;
  /**
   * Cap on the failed operations carried by one record, summed across all operations.
   */
  private static final int FAILED_OP_SIZE = 10;
  private final String slotIdUrl;
  private final String recordUrl;
  private final HashMap<String, OBSAOperationMetrics> opMetricsMap;
  private final ObjectMapper objectMapper;
  private final OBSAMetricsProvider obsaMetricsProvider;
  private final int numRetries;
  private volatile Boolean isRunning = true;
  /**
   * Counts socket failures over the thread's lifetime; nothing here resets it after a successful
   * post.
   */
  private int attempts = 0;

  public MetricsSender(OBSAMetricsProvider obsaMetricsProvider) {
    super.setName("MetricsSender");
    this.obsaMetricsProvider = obsaMetricsProvider;
    this.slotIdUrl = obsaMetricsProvider
        .getServerUrl() + "/slot_id";
    this.recordUrl = obsaMetricsProvider
        .getServerUrl() + "/record";
    this.opMetricsMap = obsaMetricsProvider.getOpMetricsMap();
    this.numRetries = obsaMetricsProvider.getNumRetries();
    objectMapper = new ObjectMapper();
  }

  @Override
  public void run() {
    LOG.debug("Start metricsSender thread.");
    String slotId = getNewSlotId();
    long counter = 0L;
    OBSARecord obsaRecord = null;
    String metaCounterStr = null;
    JsonNode jsonNode = null;
    long metaCounter = 0L;
    while (isRunning) {
      try {
        Thread.sleep(INTERVAL);
      } catch (InterruptedException e) {
        LOG.debug("MetricsSender thread interrupted.");
      }
      // Once close() has run, the totals are left to the final report of the shutdown hook.
      if (!isRunning) {
        break;
      }
      obsaRecord = getObsaRecord(slotId, counter);
      try {
        String jsonString = objectMapper.writeValueAsString(obsaRecord);
        LOG.debug("Post obsaRecord: {}", jsonString);
        metaCounterStr = OkHttpUtil.postRecord(recordUrl, jsonString);
        // A null reply, a null JSON node or a reply without a counter field skips counter
        // handling. The metrics just read were already reset, so they are not sent again.
        if (metaCounterStr == null) {
          continue;
        }
        jsonNode = objectMapper.readValue(metaCounterStr, JsonNode.class);
        if (jsonNode == null) {
          continue;
        }
        jsonNode = jsonNode.get("counter");
        if (jsonNode == null) {
          continue;
        }
        metaCounterStr = jsonNode.asText();
      } catch (SocketException e) {
        LOG.debug("Connect meta failed, retry times: {}, Exception: ",
            attempts, e);
        attempts++;
        // With numRetries of 3, the fourth socket failure closes the provider, and the loop ends
        // at its next check.
        if (attempts > numRetries) {
          obsaMetricsProvider.setClosed(true);
          close();
          LOG.debug("Connect meta failed, will interrupt thread");
        }
        continue;
      } catch (JsonProcessingException e) {
        LOG.error("Process obsaRecord json error, Exception: ", e);
        continue;
      }
      try {
        metaCounter = Long.parseLong(metaCounterStr);
        // A negative counter means the slot id was rejected, so a new one is fetched and the local
        // counter is left unchanged.
        if (metaCounter < 0L) {
          LOG.warn("Invalid slotId: {}", slotId);
          slotId = getNewSlotId();
          continue;
        }
        // The server is expected to answer with the next counter. Sending 4 and getting 5 advances
        // to 5, while getting 9 logs a warning and jumps the local counter to 9.
        if (metaCounter != counter + 1) {
          LOG.warn("Incorrect counter: {}, required: {}",
              counter, metaCounter - 1L);
          LOG.debug("Update counter to {}", metaCounter);
          counter = metaCounter;
        } else {
          counter = counter + 1;
        }
      } catch (Exception e) {
        LOG.error("Invalid metaCounter, Exception: ", e);
      }
    }
  }

  String getNewSlotId() {
    String slotId = OkHttpUtil.fetchSlotId(slotIdUrl);
    if (slotId != null) {
      LOG.debug("Get new slotId: {}", slotId);
      try {
        // Replaces the raw JSON reply with its "slot_id" field, or null when it has none. On a parse
        // error the raw reply is returned unchanged.
        JsonNode slotIdNode = objectMapper.readValue(slotId, JsonNode.class).get("slot_id");
        slotId = slotIdNode == null ? null : slotIdNode.asText();
      } catch (JsonProcessingException e) {
        LOG.error("Process slotId json error, Exception: ", e);
      }
    }
    return slotId;
  }

  OBSARecord getObsaRecord(String slotId, long counter) {
    OBSARecord obsaRecord = new OBSARecord(slotId, counter);
    synchronized (opMetricsMap) {
      for (Map.Entry<String, OBSAOperationMetrics> entry
          : opMetricsMap.entrySet()) {
        MetricsRecord.Builder builder = new MetricsRecord.Builder();
        builder.name(entry.getKey())
            .count(entry.getValue().getRunCounter().getCount())
            .failedCount(entry.getValue().getFailedCounter().getCount())
            .time(entry.getValue().getRunTime().getTime())
            .maxTime(entry.getValue().getMaxTime().getTime())
            .minTime(entry.getValue().getMinTime().getTime());
        // With no runs the average is 0 instead of a division by zero. Otherwise, for example, 3
        // runs totalling 90 ms give 30 ms, and the slowest calls are attached.
        if (builder.getCount() == 0) {
          builder.avgTime(0L);
        } else {
          builder.minTime(entry.getValue().getMinTime().getTime())
              .avgTime(builder.getTime() / builder.getCount());
          obsaRecord.getMaxCostOps().addAll(
              entry.getValue().getMaxCostOp().getOperation());
        }
        obsaRecord.getMetricsRecords().add(builder.build());
        // Failed calls are added only while the running total stays within FAILED_OP_SIZE. For
        // example, with 8 already held, an operation with 3 failures is dropped whole and logged.
        if (obsaRecord.getFailedOps().size()
            + entry.getValue().getFailedOp().getOperation().size()
            <= FAILED_OP_SIZE) {
          obsaRecord.getFailedOps().addAll(
              entry.getValue().getFailedOp().getOperation());
        } else {
          LOG.warn(
              "Failed operations exceed the threshold, discard metrics: {}",
              entry.getValue().getFailedOp().getOperation());
        }
        // Each operation is reset right after it is read, inside the lock, so no update lands
        // between the read and the reset.
        entry.getValue().reset();
      }
    }
    return obsaRecord;
  }

  public void close() {
    LOG.debug("Stop metricsSender thread.");
    isRunning = false;
  }
}
