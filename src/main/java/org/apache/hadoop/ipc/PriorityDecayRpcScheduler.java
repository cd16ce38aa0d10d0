package org.apache.hadoop.ipc;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.metrics.RpcMetrics;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PriorityDecayRpcScheduler wraps a DecayRpcScheduler.
 * High priority methods get level 0 and are never backed off; other calls
 * get the level of the decayRpcScheduler shifted by one, and their response
 * times are reported back at the original level.
 * if high priority is disabled (see CallQueueUtil),
 * PriorityDecayRpcScheduler will not deal with high priority methods
 */
public class PriorityDecayRpcScheduler implements RpcScheduler {
  private static final Logger LOG =
      LoggerFactory.getLogger(PriorityDecayRpcScheduler.class);

  private DecayRpcScheduler decayRpcScheduler;
  private CallQueueUtil util;
  private boolean isDisabled;
  private int maxLevel;

  /**
   * The wrapped scheduler is always built with numLevels. In enabled mode its levels are shifted
   * up by one, so numLevels should match the call queue's level count.
   */
  public PriorityDecayRpcScheduler(int numLevels, String ns, Configuration conf) {
    util = new CallQueueUtil(conf);
    isDisabled = util.isDisabled();
    LOG.info("Using PriorityDecayRpcScheduler, numLevels={}, isDisabled={}.",
        numLevels, isDisabled);

    decayRpcScheduler = new DecayRpcScheduler(numLevels, ns, conf);
    maxLevel = numLevels - 1;
  }

  @Override
  public int getPriorityLevel(Schedulable obj) {
    if (isDisabled) {
      return decayRpcScheduler.getPriorityLevel(obj);
    }

    // Level 0 is reserved for high priority methods when enabled.
    if (util.isHighPriorityMethods(obj)) {
      return 0;
    }
    // +1 because will skip level 0
    return Math.min(maxLevel, decayRpcScheduler.getPriorityLevel(obj) + 1);
  }

  /**
   * return false directly for high priority methods
   * @param obj schedulable obj
   * @return back off decision
   */
  @Override
  public boolean shouldBackOff(Schedulable obj) {
    // High priority calls are never backed off. Other calls follow the wrapped scheduler whether
    // enabled or not.
    if (!isDisabled && util.isHighPriorityMethods(obj)) {
      return false;
    }
    return decayRpcScheduler.shouldBackOff(obj);
  }

  @Override
  public void addResponseTime(String name, int priorityLevel, int queueTime,
      int processingTime) {
    // Built before the mode check, so it is discarded when level 0 returns early.
    final ProcessingDetails processingDetails =
        new ProcessingDetails(RpcMetrics.TIMEUNIT);

    processingDetails.add(ProcessingDetails.Timing.QUEUE, queueTime,
        RpcMetrics.TIMEUNIT);
    processingDetails.add(ProcessingDetails.Timing.PROCESSING, processingTime,
        RpcMetrics.TIMEUNIT);

    if (isDisabled) {
      // The wrapped scheduler receives only a level. No user is carried, so
      // getUserGroupInformation returns null.
      decayRpcScheduler.addResponseTime(name, new Schedulable() {
        @Override
        public UserGroupInformation getUserGroupInformation() {
          // no ugi is kept
          return null;
        }

        @Override
        public int getPriorityLevel() {
          return priorityLevel;
        }
      }, processingDetails);
    } else {
      // level 0 only holds high priority methods; the other levels were
      // shifted up by one in getPriorityLevel(), so skip level 0 here
      // and report the rest one level lower
      if (priorityLevel == 0) {
        return;
      }

      decayRpcScheduler.addResponseTime(name, new Schedulable() {
        @Override
        public UserGroupInformation getUserGroupInformation() {
          // no ugi is kept
          return null;
        }

        @Override
        public int getPriorityLevel() {
          // Undoes the +1 shift from getPriorityLevel. For example, level 3 is reported as 2. A
          // capped level is reported as maxLevel minus one even if the decay level was maxLevel.
          return priorityLevel - 1;
        }
      }, processingDetails);
    }
  }

  /**
   * The form a 3.x server calls for every call. The call's own user is handed on, since
   * DecayRpcScheduler counts costs per user and fails on a call without one.
   */
  @Override
  public void addResponseTime(String callName, final Schedulable schedulable,
      ProcessingDetails details) {
    if (isDisabled) {
      decayRpcScheduler.addResponseTime(callName, schedulable, details);
      return;
    }
    // level 0 only holds high priority methods; report the rest one level lower
    if (schedulable.getPriorityLevel() == 0) {
      return;
    }
    decayRpcScheduler.addResponseTime(callName, new Schedulable() {
      @Override
      public UserGroupInformation getUserGroupInformation() {
        return schedulable.getUserGroupInformation();
      }

      @Override
      public int getPriorityLevel() {
        return schedulable.getPriorityLevel() - 1;
      }
    }, details);
  }

  @Override
  public void stop() {
    decayRpcScheduler.stop();
  }
}
