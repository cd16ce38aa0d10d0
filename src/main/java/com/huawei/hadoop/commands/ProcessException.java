package com.huawei.hadoop.commands;

/**
 * Used to monitor and tag the error.
 */
public class ProcessException extends RuntimeException {
  /**
   * Marks an IOException raised while processing a path.
   */
  public ProcessException(Throwable cause) {
    super(cause);
  }
}
