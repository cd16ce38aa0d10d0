package org.apache.hadoop.yarn.server.resourcemanager.placement;

import java.io.IOException;

import org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler;

/**
 * A CapacityScheduler whose user-group placement rule is HWUserGroupMappingPlacementRule, so a
 * submitting user without groups keeps the submitted queue instead of being rejected.
 */
public class HWCapacityScheduler extends CapacityScheduler {

  @Override
  public PlacementRule getUserGroupMappingPlacementRule() throws IOException {
    // Each call builds a fresh rule and initializes it against this scheduler, replacing the
    // standard user-group rule.
    HWUserGroupMappingPlacementRule ugRule = new HWUserGroupMappingPlacementRule();
    ugRule.initialize(this);
    return ugRule;
  }
}
