/*
 * Plain holder of one GPU's memory figures, filled through setters and printed by toString.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import java.util.Map;

/**
 * Memory of one GPU in bytes, with the memory each process (by pid) uses on it when the library
 * reports per-process usage.
 */
public class GpuMemoryStat {
  /**
   * Keyed by process id as a string. It stays null until setUsage is called, and toString then
   * prints null.
   */
  private Map<String, Long> usage;
  private long usedMem;
  private long totalMem;
  private long freeMem;
  /**
   * False by default. It tells readers whether usage carries per-process figures.
   */
  private boolean supportProcessUsage;

  public Map<String, Long> getUsage() {
    return usage;
  }

  public void setUsage(Map<String, Long> usage) {
    this.usage = usage;
  }

  public long getUsedMem() {
    return usedMem;
  }

  public void setUsedMem(long usedMem) {
    this.usedMem = usedMem;
  }

  public long getTotalMem() {
    return totalMem;
  }

  public void setTotalMem(long totalMem) {
    this.totalMem = totalMem;
  }

  public void setFreeMem(long freeMem) {
    this.freeMem = freeMem;
  }

  public boolean isSupportProcessUsage() {
    return supportProcessUsage;
  }

  public void setSupportProcessUsage(boolean supportProcessUsage) {
    this.supportProcessUsage = supportProcessUsage;
  }

  @Override
  public String toString() {
    return "[used=" + usedMem + ", total=" + totalMem + ", free=" + freeMem + ", usage=" + usage
        + "]";
  }
}
