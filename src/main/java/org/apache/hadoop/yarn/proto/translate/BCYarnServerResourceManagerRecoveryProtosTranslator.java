/*
 * Converts resource manager recovery records, both application state and application attempt
 * state, from the BC message forms into the current protos. Both methods copy each optional field
 * only when the input has it, so unset fields remain unset. Enum-valued states are mapped by their
 * numeric value rather than by name, which requires the BC and current state enums to share
 * numbers. The submission context is the one nested message here that is converted through
 * BCYarnProtosTranslator; the other nested fields are passed through as they are.
 */
package org.apache.hadoop.yarn.proto.translate;

import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCApplicationAttemptStateDataProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCApplicationStateDataProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCRMAppAttemptStateProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos.BCRMAppStateProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerRecoveryProtos.ApplicationAttemptStateDataProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerRecoveryProtos.ApplicationStateDataProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerRecoveryProtos.RMAppAttemptStateProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerRecoveryProtos.RMAppStateProto;

public class BCYarnServerResourceManagerRecoveryProtosTranslator extends
		AbstractProtosTranslator {

	/**
	 * Expects a non-null input: there is no null check, so a null argument fails on the first has
	 * call.
	 */
	public static ApplicationStateDataProto getNewApplicationStateDataProtoFromOld(
			BCApplicationStateDataProto oldProto) {
		ApplicationStateDataProto.Builder newProto = ApplicationStateDataProto
				.newBuilder();
		if (oldProto.hasSubmitTime()) {
			newProto.setSubmitTime(oldProto.getSubmitTime());
		}
		if (oldProto.hasApplicationSubmissionContext()) {
			newProto.setApplicationSubmissionContext(BCYarnProtosTranslator
					.getNewAppSubmitContextFromOld(oldProto
							.getApplicationSubmissionContext()));
		}
		if (oldProto.hasUser()) {
			newProto.setUser(oldProto.getUser());
		}
		if (oldProto.hasStartTime()) {
			newProto.setStartTime(oldProto.getStartTime());
		}
		if (oldProto.hasApplicationState()) {
			BCRMAppStateProto stateProto = oldProto.getApplicationState();
			// Maps by number: an old state whose number is 3 becomes the RMAppStateProto constant
			// numbered 3. A number with no matching constant makes valueOf return null, which the
			// builder setter rejects with a NullPointerException.
			RMAppStateProto newStateProto = RMAppStateProto.valueOf(stateProto
					.getNumber());
			newProto.setApplicationState(newStateProto);
		}
		if (oldProto.hasDiagnostics()) {
			newProto.setDiagnostics(oldProto.getDiagnostics());
		}
		if (oldProto.hasFinishTime()) {
			newProto.setFinishTime(oldProto.getFinishTime());
		}
		return newProto.build();
	}

	public static ApplicationAttemptStateDataProto getNewApplicationAttemptStateDataProtoFromOld(
			BCApplicationAttemptStateDataProto oldProto) {
		ApplicationAttemptStateDataProto.Builder newProto = ApplicationAttemptStateDataProto.newBuilder();
		if (oldProto.hasAttemptId()) {
			newProto.setAttemptId(oldProto.getAttemptId());
		}
		if (oldProto.hasMasterContainer()) {
			newProto.setMasterContainer(oldProto.getMasterContainer());
		}
		if (oldProto.hasAppAttemptTokens()) {
			newProto.setAppAttemptTokens(oldProto.getAppAttemptTokens());
		}
		if (oldProto.hasAppAttemptState()) {
			BCRMAppAttemptStateProto oldAppAttemptState = oldProto
					.getAppAttemptState();
			// Uses the same numeric mapping as the application state, so the old attempt state's
			// number must exist in RMAppAttemptStateProto.
			newProto.setAppAttemptState(RMAppAttemptStateProto
					.valueOf(oldAppAttemptState.getNumber()));
		}
		if (oldProto.hasFinalTrackingUrl()) {
			newProto.setFinalTrackingUrl(oldProto.getFinalTrackingUrl());
		}
		if (oldProto.hasDiagnostics()) {
			newProto.setDiagnostics(oldProto.getDiagnostics());
		}
		if (oldProto.hasStartTime()) {
			newProto.setStartTime(oldProto.getStartTime());
		}
		if (oldProto.hasFinalApplicationStatus()) {
			newProto.setFinalApplicationStatus(oldProto
					.getFinalApplicationStatus());
		}
		if (oldProto.hasAmContainerExitStatus()) {
			newProto.setAmContainerExitStatus(oldProto
					.getAmContainerExitStatus());
		}
		// Resource usage totals are copied unchanged, so memory seconds and vcore seconds keep
		// their original values.
		if (oldProto.hasMemorySeconds()) {
			newProto.setMemorySeconds(oldProto.getMemorySeconds());
		}
		if (oldProto.hasVcoreSeconds()) {
			newProto.setVcoreSeconds(oldProto.getVcoreSeconds());
		}
		if (oldProto.hasFinishTime()) {
			newProto.setFinishTime(oldProto.getFinishTime());
		}
		return newProto.build();
	}
}
