package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

/**
 * Detailed health info of GPU.
 */
public enum GpuHealth {
  /** Device is working fine. */
  NORMAL(0),

  MINOR_ALRAM(1),

  MAJOR_ALRAM(2),

  EMERGENCY_ALRAM(3),

  /**
   * Upper bound entry, set to Integer.MAX_VALUE so it sorts after every real health level.
   */
  HEALTH_BUTT(Integer.MAX_VALUE)
  ;

  int value;

  GpuHealth(int value) {
    this.value = value;
  }

  public int value() {
    return this.value;
  }
}
