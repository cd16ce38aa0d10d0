package org.apache.hadoop.hdfs.net;

import java.util.List;

/**
 * A network topology whose first level is the availability zone (/#az/rack).
 */
public interface AZTopology {
  /**
   * @return the AZs of the topology, with their leading #
   */
  List<String> getAZList();

  /**
   * Limits this thread's topology queries to one AZ ("/#az1"); null for the whole cluster.
   */
  void setAZ(String az);
}
