/*
 * Orders datanodes from fewest to most locators, counting the locator ids the map lists under each
 * node's transfer address with hostname.
 */
package com.huawei.hadoop.oi.colocation;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

/**
 * Compares number of locators available on that node
 */
public class DataNodeComparator implements Comparator<DatanodeInfo> {

  /**
   * A node whose address is absent from this map counts as holding zero locators.
   */
  private Map<String, List<String>> nodeToLocatorsMap;

  DataNodeComparator(Map<String, List<String>> nodeToLocatorMap) {
    this.nodeToLocatorsMap = nodeToLocatorMap;
  }

  @Override public int compare(DatanodeInfo node1, DatanodeInfo node2) {
    List<String> firstLocatorIdList =
        nodeToLocatorsMap.get(node1.getXferAddrWithHostname());
    List<String> secondLocatorIdList =
        nodeToLocatorsMap.get(node2.getXferAddrWithHostname());
    int firstNodeDACount =
        firstLocatorIdList != null ? firstLocatorIdList.size() : 0;
    int secondNodeDACount =
        secondLocatorIdList != null ? secondLocatorIdList.size() : 0;
    // Both counts are non-negative list sizes, so the difference cannot overflow; for example,
    // counts 2 and 5 give -3, placing node1 first.
    return firstNodeDACount - secondNodeDACount;
  }
}
