/*
 * Checked IOException raised when a label or label expression fails validation, optionally
 * wrapping a cause.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;

@InterfaceAudience.Private
@InterfaceStability.Evolving
public class InvalidLabelExpressionException extends IOException{

  static final long serialVersionUID = 78123814921L;

  public InvalidLabelExpressionException(String msg) {
    super(msg);
  }
  
  public InvalidLabelExpressionException(String msg, Exception e) {
    super(msg, e);
  }

}
