/*
 * Fallback modes parsed from text without regard to case; null or unmatched text gives UNKNOWN.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.Locale;

public enum NodeLabelFallBack {
  NONE, NEXT, GLOBAL, PARENT, UNKNOWN;

  public static NodeLabelFallBack toNodeLabelFallBack(String text) {
    if (text == null) {
      return UNKNOWN;
    }
    // Locale.US keeps uppercasing independent of the default locale, where rules such as Turkish
    // dotted i would break matching.
    String upText = text.toUpperCase(Locale.US);

    for (NodeLabelFallBack nodeLabelFallBack : NodeLabelFallBack.values()) {
      if (nodeLabelFallBack.name().equals(upText)) {
        return nodeLabelFallBack;
      }
    }

    return UNKNOWN;
  }
}
