package com.huawei.hadoop.oi.colocation;

import java.util.Comparator;
import java.util.Map;

/**
 * A comparator that sorts the group locators sorted on createdTime for each group created
 */
public class GroupComparator implements Comparator<String>{

  private final Map<String, Long> groups;
  
  public GroupComparator(Map<String, Long> groupsWithCreateTime){
    this.groups = groupsWithCreateTime;
  }

  @Override
  public int compare(String o1, String o2) {
    // A name missing from the map unboxes null and throws NullPointerException.
    long o1CTime = groups.get(o1);
    long o2CTime = groups.get(o2);
    // Explicit comparison, because subtracting two longs could overflow the int result; ascending
    // order puts the oldest group first.
    return (o1CTime < o2CTime ? -1 : (o1CTime > o2CTime ? 1 : 0));
  }

}
