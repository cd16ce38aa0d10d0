package org.apache.hadoop.hdfs;

import java.io.IOException;

/**
 * The NameNode does not run node-label placement, so it has no node label information.
 */
public class NodeLabelDisableException extends IOException {
  private static final long serialVersionUID = 1L;

  /**
   * An IOException, so it passes through methods that declare IOException.
   */
  public NodeLabelDisableException(String message) {
    super(message);
  }
}
