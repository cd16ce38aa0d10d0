/*
 * Holds a container's GPU shares per logical id, optionally with the physical GPU each logical id
 * maps to, and converts them to and from a text token. newInstance splits the token at its last
 * ';', parses the optional "logical:physical" list into a map, then parses each
 * "yarn.io/gpu:<logical>@<amount>/<unit>" entry and records it through addGpuNode.
 * getAllocationInfo writes the same format back from the two maps. Any parse error is logged and
 * turned into a null result instead of an exception.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedGpuResourceAllocation {
  private static final Logger LOG = LoggerFactory
      .getLogger(SharedGpuResourceAllocation.class);

  private static final String GPU_TOKEN_NAME = "yarn.io/gpu";

  /**
   * Both maps are keyed by logical id; the physical-id map is filled only by the three-argument
   * addGpuNode, so it may hold fewer keys than the amount map.
   */
  private Map<String, Integer> logicalIdVsGpuAmount = new HashMap<>(32);
  private Map<String, Integer> logicalIdVsPhysicalId = new HashMap<>(32);

  /**
   * Record the allocated amount for a logical GPU.
   */
  protected void addGpuNode(String logicalId, int allocated) {

    String errorMsg = "";
    if (logicalId == null || logicalId.isEmpty()) {
      errorMsg += " GPU logicalId is null or empty.";
    }
    if (allocated < 0) {
      errorMsg += " Amount of allocated resources is negative.";
    }

    if (!errorMsg.isEmpty()){
      throw new IllegalArgumentException(errorMsg);
    }

    // A repeated logical id replaces the earlier amount; this is only logged, not refused.
    Object preVal = logicalIdVsGpuAmount.put(logicalId, allocated);
    if (preVal != null) {
      LOG.warn("GPU Allocation overwritten for GPU {} <?>: {}", logicalId, preVal);
    }
  }

  /**
   * All three checks run before throwing, so one exception message lists every problem found.
   */
  public void addGpuNode(String logicalId, int allocated, int physicalId) {

    String errorMsg = "";
    if (logicalId == null || logicalId.isEmpty()) {
      errorMsg += " GPU logicalId is null or empty.";
    }
    if (allocated < 0) {
      errorMsg += " Amount of allocated resources is negative.";
    }
    if (physicalId < 0) {
      errorMsg += " GPU physicalId is negative";
    }

    if (!errorMsg.isEmpty()){
      throw new IllegalArgumentException(errorMsg);
    }

    Object preVal = logicalIdVsGpuAmount.put(logicalId, allocated);
    if (preVal != null) {
      LOG.warn("GPU Allocation overwritten for GPU {} <{}> : {}", logicalId, physicalId, preVal);
    }
    Integer prePhysicalId = logicalIdVsPhysicalId.put(logicalId, physicalId);
    if (prePhysicalId != null) {
      LOG.warn("PhysicalId changed from {} to {} for logicalId {}", prePhysicalId, physicalId, logicalId);
    }
  }

  @Override
  public String toString() {
    return getAllocationInfo();
  }

  /**
   * Returns the internal map itself, so changes made by callers show up in this allocation and in
   * getAllocationInfo.
   */
  public Map<String, Integer> getLogicalAllocations() {
    return logicalIdVsGpuAmount;
  }

  public Integer getPhysicalId(String logicalId) {
    return logicalIdVsPhysicalId.get(logicalId);
  }

  /**
   * A view of the map values: if two logical ids map to the same physical GPU, that id appears
   * twice.
   */
  public Collection<Integer> getAllPhysicalIds() {
    return logicalIdVsPhysicalId.values();
  }

  public static SharedGpuResourceAllocation newInstance(String token) {
    if (token == null || token.isEmpty()) {
      LOG.debug("Input token is null");
      return null;
    }
    // input format is: yarn.io/gpu:0@25/100,yarn.io/gpu:1@25/100;0:0,1:1
    // allocation info should be before ';',
    // logical to physical gpu id mapping should be after ';'

    LOG.debug("Parsing '{}'", token);
    String alloc;
    String idMap = "";
    // Trace: "yarn.io/gpu:0@25/100,yarn.io/gpu:1@25/100;0:0,1:1" splits into alloc
    // "yarn.io/gpu:0@25/100,yarn.io/gpu:1@25/100" and idMap "0:0,1:1"; with no ';' the whole token
    // is alloc and idMap stays empty.
    int idx = token.lastIndexOf(';');
    if (idx >= 0) {
      alloc = token.substring(0, idx);
      idMap = token.substring(idx + 1);
    } else {
      alloc = token;
    }

    try {
      Map<String, Integer> logicalId2PhysicalId = getLogicalId2PhysicalId(idMap);
      return getResourceAllocation(alloc, logicalId2PhysicalId);
    } catch (YarnException e) {
      LOG.warn(e.getMessage());
      return null;
    }
  }

  protected String getAllocationInfo() {
    StringBuilder allocInfo = new StringBuilder();
    StringBuilder idInfo = new StringBuilder();

    // HashMap iteration order decides entry order, so the output order is not fixed; the
    // denominator written is always DEFAULT_GPU_BASE_UNIT, whatever was parsed.
    for (Map.Entry<String,Integer> e : logicalIdVsGpuAmount.entrySet()) {
      allocInfo.append(GPU_TOKEN_NAME + ":" + e.getKey() + "@" + e.getValue() + "/" + SharedResourceConstants.DEFAULT_GPU_BASE_UNIT + ",");
      Integer physicalId = logicalIdVsPhysicalId.get(e.getKey());
      if (physicalId != null) {
        idInfo.append(e.getKey() + ":" + physicalId + ",");
      }
    }
    // drop the trailing comma, making sure the builder is not empty before setLength(len-1)
    if(allocInfo.length() > 0) {
      allocInfo.setLength(allocInfo.length() - 1);
    }
    if(idInfo.length() > 0) {
      idInfo.setLength(idInfo.length() - 1);
    }
    // The ';' section appears only when at least one physical id is known, so an allocation with
    // logical ids only is written without ';'.
    if (idInfo.length() > 0) {
      return allocInfo.toString() + ";" + idInfo.toString();
    }
    return allocInfo.toString();
  }

  private static Map<String, Integer> getLogicalId2PhysicalId(String idMap) throws YarnException {
    // Null, not an empty map, tells getResourceAllocation that only logical ids were given.
    if(idMap.isEmpty()) {
      return null;
    }
    Pattern pattern = Pattern.compile("(\\w+):(\\d+)");
    Matcher matcher;

    Map<String, Integer> logicalId2PhysicalId = null;
    // Each comma-separated pair must match in full: "0:0,1:1" gives {0=0, 1=1}; a logical id may
    // contain letters, digits or underscores, and a repeated logical id keeps its last physical
    // id.
    for (String subLine : idMap.split(",")) {
      matcher = pattern.matcher(subLine);
      if (!matcher.matches()) {
        throw new YarnException("Invalid format in id map " + subLine);
      }
      if (!StringUtils.isNumeric(matcher.group(2))) {
        throw new YarnException("Error parsing id map in " + subLine + ", Message: format error.");
      }
      String logicalId = matcher.group(1);
      int physicalId = Integer.parseInt(matcher.group(2));
      if (StringUtils.isEmpty(logicalId) || physicalId < 0) {
        throw new YarnException("LogicalId or PhysicalId empty in " + subLine);
      }
      if (logicalId2PhysicalId == null) {
        logicalId2PhysicalId = new HashMap<>(32);
      }
      logicalId2PhysicalId.put(logicalId, physicalId);
    }
    return logicalId2PhysicalId;
  }

  private static SharedGpuResourceAllocation getResourceAllocation(String alloc, Map<String, Integer> logicalId2PhysicalId) throws YarnException {
    SharedGpuResourceAllocation allocation = null;
    // For "yarn.io/gpu:0@25/100", group 1 is logical id "0" and group 2 is the amount 25.
    Pattern pattern = Pattern.compile(GPU_TOKEN_NAME + ":" + "(\\w+)" + "@" + "(\\d+)" + "/" + "(\\d+)");
    Matcher matcher;
    // An empty alloc string, as from the token ";0:0", splits into one empty entry that fails to
    // match, so the whole token is rejected.
    for (String subLine : alloc.split(",")) {
      matcher = pattern.matcher(subLine);
      if (!matcher.matches()) {
        throw new YarnException("Error paring gpu allocation info " + subLine);
      }
      // Created on the first matching entry; since split yields at least one entry, a normal
      // return always carries an allocation.
      if (allocation == null) {
        allocation = new SharedGpuResourceAllocation();
      }
      if (!StringUtils.isNumeric(matcher.group(2))) {
        throw new YarnException("Error paring gpu allocation info " + subLine + ", Message: format error.");
      }
      int allocated = Integer.parseInt(matcher.group(2));
      String logicalId = matcher.group(1);
      // When a map was given, every allocation entry must have a physical id in it or the token is
      // rejected; map entries with no allocation entry are ignored.
      if(logicalId2PhysicalId == null) { // only logical ids are given
        allocation.addGpuNode(logicalId, allocated);
      } else {
        Integer physicalId = logicalId2PhysicalId.get(logicalId);
        if (physicalId == null) {
          throw new YarnException("No physicalId mapped to logicalId " + logicalId + ". " +  logicalId2PhysicalId.toString());
        }
        allocation.addGpuNode(logicalId, allocated, physicalId);
      }
    }
    return allocation;
  }
}
