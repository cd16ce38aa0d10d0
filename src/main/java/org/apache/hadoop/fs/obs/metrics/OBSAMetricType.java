/*
 * Lists the tracked file system and stream operations, each pairing the short name used as a
 * metrics key with a readable description. toString returns the short name, and getByName maps a
 * name back to its constant.
 */
package org.apache.hadoop.fs.obs.metrics;

import java.util.EnumSet;

/**
 * Define metric operation names.
 */
public enum OBSAMetricType {
  LIST_STATUS("listStatus", "List status for path"),
  CREATE("create", "Create file"),
  DELETE("delete", "Delete path"),
  RENAME("rename", "Rename path"),
  GET_FILE_STATUS("getFileStatus", "Get file status"),
  APPEND("append", "Append file"),
  MKDIRS("mkdirs", "Make directory"),
  OPEN("open", "Open file for reading"),
  GET_CONTENT_SUMMARY("getContentSummary",
      "Get path content summary"),
  CREATE_NON_RECURSIVE("createNonRecursive",
      "Create file non recursive"),
  COPY_FROM_LOCAL_FILE("copyFromLocalFile",
      "Copy from local file"),
  LIST_FILES("listFiles", "List files"),
  LIST_LOCATED_STATUS("listLocatedStatus",
      "List located status"),
  /**
   * closeFileSystem and closeOutputStream are the names MetricsComputer derives from a plain close
   * record by its op type.
   */
  CLOSE_FILESYSTEM("closeFileSystem", "Close file system"),
  CLOSE_OUTPUT_STREAM("closeOutputStream",
      "Close output stream"),
  READ("read", "Read from input stream"),
  READ_FULLY("readFully", "Read fully from input stream"),
  WRITE("write", "Write to output stream"),
  HFLUSH("hflush", "Flush output stream"),
  HSYNC("hsync", "Sync output stream");

  private String metricName;
  private String metricDescription;

  OBSAMetricType(String metricName, String metricDescription) {
    this.metricName = metricName;
    this.metricDescription = metricDescription;
  }

  @Override
  public String toString() {
    return metricName;
  }

  public String getMetricName() {
    return metricName;
  }

  public String getMetricDescription() {
    return metricDescription;
  }

  /**
   * Scans all constants comparing names case-sensitively. An unknown or null name throws
   * IllegalArgumentException rather than returning null.
   */
  public static OBSAMetricType getByName(String metricName) {
    for (OBSAMetricType metricType : EnumSet.allOf(OBSAMetricType.class)) {
      if (metricType.metricName.equals(metricName)) {
        return metricType;
      }
    }
    throw new IllegalArgumentException("Can't find " + metricName);
  }
}
