/*
 * Mutable holder of a container id, a float ratio and a long over-limit amount, with plain getters
 * and setters.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import org.apache.hadoop.yarn.api.records.ContainerId;

class MaxOverLimitContainer {

  private ContainerId maxContainer;
  private float maxRatio;
  private long overLimit;

  /**
   * Resets the holder to null and zero so one instance can be reused for a fresh comparison
   * instead of being replaced.
   */
  void clean() {
    this.maxContainer = null;
    this.maxRatio = 0F;
    this.overLimit = 0L;
  }

  public ContainerId getMaxContainer() {
    return maxContainer;
  }

  public void setMaxContainer(ContainerId maxContainer) {
    this.maxContainer = maxContainer;
  }

  public float getMaxRatio() {
    return maxRatio;
  }

  public void setMaxRatio(float maxRatio) {
    this.maxRatio = maxRatio;
  }

  public long getOverLimit() {
    return overLimit;
  }

  public void setOverLimit(long overLimit) {
    this.overLimit = overLimit;
  }
}
