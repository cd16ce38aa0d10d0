/*
 * Property names parsed from text without regard to case; null or unrecognised text maps to
 * UNKNOWN.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.Locale;

public enum NodeLabelProp {
  REPLICA, FALLBACK, UNKNOWN;

  public static NodeLabelProp toNodelabelProp(String text) {
    if (text == null) {
      return UNKNOWN;
    }
    String upText = text.toUpperCase(Locale.US);

    for (NodeLabelProp prop : NodeLabelProp.values()) {
      if (prop.name().equals(upText)) {
        return prop;
      }
    }

    return UNKNOWN;
  }
}
