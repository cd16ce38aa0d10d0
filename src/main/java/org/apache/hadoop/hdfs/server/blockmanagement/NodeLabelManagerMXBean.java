package org.apache.hadoop.hdfs.server.blockmanagement;

/**
 * JMX view of node labels: Hadoop:service=NameNode,name=NodeLabelInfo.
 */
public interface NodeLabelManagerMXBean {
  /**
   * @return JSON {host: [labels]} of the DataNodes in the topology
   */
  String getLabelsForDatanodes();
}
