/*
 * Checks how BCYarnProtosTranslator turns an old submission context into a current one, and how
 * stored application and attempt states are carried over. A priority label is replaced by its
 * index in the configured label list, unless a numeric priority is already set. Only a positive
 * number given as execution expiry time becomes a lifetime timeout. Stored state values are
 * checked by their enum numbers for every old value.
 */
package org.apache.hadoop.yarn.proto.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.hadoop.SiteFiles;

import org.apache.hadoop.yarn.proto.BCYarnProtos.BCApplicationPriorityProto;
import org.apache.hadoop.yarn.proto.BCYarnProtos.BCApplicationSubmissionContextProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCApplicationAttemptStateDataProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCApplicationStateDataProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCRMAppAttemptStateProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCRMAppStateProto;
import org.apache.hadoop.yarn.proto.YarnProtos.ApplicationSubmissionContextProto;
import org.apache.hadoop.yarn.proto.YarnProtos.ApplicationTimeoutTypeProto;
import org.apache.hadoop.yarn.proto.YarnProtos.PriorityProto;
import org.junit.Test;

/** The rules by which old submission contexts and stored states become current ones. */
public class TestBCProtosTranslators {

  /**
   * Builds the old message and translates it in one step.
   */
  private static ApplicationSubmissionContextProto translate(BCApplicationSubmissionContextProto.Builder old) {
    return BCYarnProtosTranslator.getNewAppSubmitContextFromOld(old.build());
  }

  @Test
  public void applicationPriorityLabelBecomesItsIndexUnlessAPriorityIsSet() throws Exception {
    // Writes yarn-site.xml with the priority labels through SiteFiles for the length of the try
    // block.
    try (SiteFiles site = new SiteFiles()) {
      site.write("yarn-site.xml", "yarn.application.priority-labels", "low, mid, high");
      BCApplicationPriorityProto mid = BCApplicationPriorityProto.newBuilder().setAppPriority("mid").build();
      // Splitting "low, mid, high" gives low=0, mid=1, high=2, so mid becomes priority 1; the
      // match also shows the entries are trimmed.
      assertEquals(1, translate(BCApplicationSubmissionContextProto.newBuilder()
          .setApplicationPriority(mid)).getPriority().getPriority());
      // An explicit priority of 7 wins over the label.
      assertEquals(7, translate(BCApplicationSubmissionContextProto.newBuilder()
          .setPriority(PriorityProto.newBuilder().setPriority(7)).setApplicationPriority(mid))
          .getPriority().getPriority());
      // A label outside the list leaves the new context without a priority.
      assertFalse(translate(BCApplicationSubmissionContextProto.newBuilder().setApplicationPriority(
          BCApplicationPriorityProto.newBuilder().setAppPriority("urgent"))).hasPriority());
    }
  }

  @Test
  public void onlyAPositiveExecExpireTimeBecomesALifetimeTimeout() {
    // "3600" is parsed and gives exactly one timeout, of type lifetime, with value 3600.
    ApplicationSubmissionContextProto context =
        translate(BCApplicationSubmissionContextProto.newBuilder().setExecExpireTime("3600"));
    assertEquals(1, context.getApplicationTimeoutsCount());
    assertEquals(ApplicationTimeoutTypeProto.APP_TIMEOUT_LIFETIME,
        context.getApplicationTimeouts(0).getApplicationTimeoutType());
    assertEquals(3600, context.getApplicationTimeouts(0).getTimeout());
    // Zero, a negative number and non-numeric text all give no timeout.
    for (String notPositive : new String[] {"0", "-5", "abc"}) {
      assertEquals(0, translate(BCApplicationSubmissionContextProto.newBuilder()
          .setExecExpireTime(notPositive)).getApplicationTimeoutsCount());
    }
  }

  @Test
  public void storedStatesMapByNumber() {
    // Every old application state must map to the new state with the same enum number; the loop
    // below checks attempt states the same way.
    for (BCRMAppStateProto state : BCRMAppStateProto.values()) {
      assertEquals(state.getNumber(), BCYarnServerResourceManagerRecoveryProtosTranslator
          .getNewApplicationStateDataProtoFromOld(BCApplicationStateDataProto.newBuilder()
              .setApplicationState(state).build()).getApplicationState().getNumber());
    }
    for (BCRMAppAttemptStateProto state : BCRMAppAttemptStateProto.values()) {
      assertEquals(state.getNumber(), BCYarnServerResourceManagerRecoveryProtosTranslator
          .getNewApplicationAttemptStateDataProtoFromOld(BCApplicationAttemptStateDataProto.newBuilder()
              .setAppAttemptState(state).build()).getAppAttemptState().getNumber());
    }
  }
}
