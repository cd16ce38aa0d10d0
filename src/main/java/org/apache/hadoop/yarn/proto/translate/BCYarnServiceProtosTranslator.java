/*
 * Converts responses in the opposite direction from the request translators: current YARN service
 * responses are turned into their BC message forms. Each method starts an empty BC builder, copies
 * the optional scalar and message fields that are set, and appends list entries in their original
 * order. Lists whose element messages have the same type on both sides are copied whole.
 * Node-to-labels, labels-to-nodes and application report entries are converted one at a time
 * through BCYarnProtosTranslator. None of the methods checks for a null input.
 */
package org.apache.hadoop.yarn.proto.translate;

import static org.apache.hadoop.utils.BCRpcUtils.isNotEmptyCollection;

import java.util.List;

import org.apache.hadoop.yarn.proto.BCYarnProtos.BCApplicationReportProto;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos.BCAllocateResponseProto;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos.BCGetApplicationsResponseProto;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos.BCGetClusterNodeLabelsResponseProto;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos.BCGetLabelsToNodesResponseProto;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos.BCGetNodesToLabelsResponseProto;
import org.apache.hadoop.yarn.proto.YarnProtos.ApplicationReportProto;
import org.apache.hadoop.yarn.proto.YarnProtos.ContainerProto;
import org.apache.hadoop.yarn.proto.YarnProtos.ContainerStatusProto;
import org.apache.hadoop.yarn.proto.YarnProtos.LabelsToNodeIdsProto;
import org.apache.hadoop.yarn.proto.YarnProtos.NodeIdToLabelsProto;
import org.apache.hadoop.yarn.proto.YarnProtos.NodeLabelProto;
import org.apache.hadoop.yarn.proto.YarnProtos.NodeReportProto;
import org.apache.hadoop.yarn.proto.YarnServiceProtos.AllocateResponseProto;
import org.apache.hadoop.yarn.proto.YarnServiceProtos.GetApplicationsResponseProto;
import org.apache.hadoop.yarn.proto.YarnServiceProtos.GetClusterNodeLabelsResponseProto;
import org.apache.hadoop.yarn.proto.YarnServiceProtos.GetLabelsToNodesResponseProto;
import org.apache.hadoop.yarn.proto.YarnServiceProtos.GetNodesToLabelsResponseProto;
import org.apache.hadoop.yarn.proto.YarnServiceProtos.NMTokenProto;

public class BCYarnServiceProtosTranslator extends AbstractProtosTranslator {

	/**
	 * Protobuf list getters return an empty list rather than null when nothing was set, so a
	 * response with no mappings produces a BC response with no entries.
	 */
	public static BCGetNodesToLabelsResponseProto getOldGetNodesToLabelsResponseFromNew(
			GetNodesToLabelsResponseProto newProto) {
		BCGetNodesToLabelsResponseProto.Builder oldProto = BCGetNodesToLabelsResponseProto
				.newBuilder();
		List<NodeIdToLabelsProto> nodeToLabelsList = newProto
				.getNodeToLabelsList();
		if (isNotEmptyCollection(nodeToLabelsList)) {
			for (NodeIdToLabelsProto nodeToLabels : nodeToLabelsList) {
				oldProto.addNodeToLabels(BCYarnProtosTranslator
						.getNodeIdToLabelsInfoFromNodeIdToLabels(nodeToLabels));
			}
		}

		return oldProto.build();
	}

	public static BCGetLabelsToNodesResponseProto getOldLabelsToNodesResponseFromNew(
			GetLabelsToNodesResponseProto newProto) {
		BCGetLabelsToNodesResponseProto.Builder oldProto = BCGetLabelsToNodesResponseProto
				.newBuilder();
		List<LabelsToNodeIdsProto> labelsToNodesList = newProto
				.getLabelsToNodesList();
		if (isNotEmptyCollection(labelsToNodesList)) {
			for (LabelsToNodeIdsProto labelsToNodes : labelsToNodesList) {
				// Entries are converted one per label group, in the order the new response lists
				// them.
				oldProto.addLabelsToNodes(BCYarnProtosTranslator
						.getOldLabelsToNodesFromNew(labelsToNodes));
			}
		}
		return oldProto.build();
	}

	public static BCGetClusterNodeLabelsResponseProto getOldClusterNodeLabelsResponseFromNew(
			GetClusterNodeLabelsResponseProto newProto) {
		BCGetClusterNodeLabelsResponseProto.Builder oldProto = BCGetClusterNodeLabelsResponseProto
				.newBuilder();
		List<NodeLabelProto> nodeLabelsList = newProto.getNodeLabelsList();
		if (isNotEmptyCollection(nodeLabelsList)) {
			// Label messages have the same type in both forms, so the list is appended as it is.
			oldProto.addAllNodeLabels(nodeLabelsList);
		}
		return oldProto.build();
	}

	public static BCAllocateResponseProto getOldAllocateResponseProtoFromNew(
			AllocateResponseProto newProto) {
		// Only the fields copied below reach the BC response; any field of AllocateResponseProto
		// not named here is not carried over.
		BCAllocateResponseProto.Builder oldProto = BCAllocateResponseProto
				.newBuilder();
		// Scalar and single-message fields are copied only when set, so an unset limit or preempt
		// message stays unset rather than becoming a default instance.
		if (newProto.hasAMCommand()) {
			oldProto.setAMCommand(newProto.getAMCommand());
		}
		if (newProto.hasResponseId()) {
			oldProto.setResponseId(newProto.getResponseId());
		}
		List<ContainerProto> allocatedContainersList = newProto
				.getAllocatedContainersList();
		// The container, status, node report and token lists share element types with the BC
		// response, so each is appended whole and in order.
		if (isNotEmptyCollection(allocatedContainersList)) {
			oldProto.addAllAllocatedContainers(allocatedContainersList);
		}
		List<ContainerStatusProto> completedContainerStatusesList = newProto
				.getCompletedContainerStatusesList();
		if (isNotEmptyCollection(completedContainerStatusesList)) {
			oldProto.addAllCompletedContainerStatuses(completedContainerStatusesList);
		}
		if (newProto.hasLimit()) {
			oldProto.setLimit(newProto.getLimit());
		}
		List<NodeReportProto> updatedNodesList = newProto.getUpdatedNodesList();
		if (isNotEmptyCollection(updatedNodesList)) {
			oldProto.addAllUpdatedNodes(updatedNodesList);
		}
		if (newProto.hasNumClusterNodes()) {
			oldProto.setNumClusterNodes(newProto.getNumClusterNodes());
		}
		if (newProto.hasPreempt()) {
			oldProto.setPreempt(newProto.getPreempt());
		}
		List<NMTokenProto> nmTokensList = newProto.getNmTokensList();
		if (isNotEmptyCollection(nmTokensList)) {
			oldProto.addAllNmTokens(nmTokensList);
		}
		return oldProto.build();
	}

	/**
	 * Every report is converted to its BC form.
	 */
	public static BCGetApplicationsResponseProto getOldGetApplicationsResponseProto(
			GetApplicationsResponseProto newProto) {
		BCGetApplicationsResponseProto.Builder oldProto = BCGetApplicationsResponseProto
				.newBuilder();
		List<ApplicationReportProto> newAppReportList = newProto
				.getApplicationsList();
		// A response with three application reports yields a BC response with three converted
		// reports in the same order.
		if (isNotEmptyCollection(newAppReportList)) {
			for (ApplicationReportProto newAppReport : newAppReportList) {
				BCApplicationReportProto oldAppReport = BCYarnProtosTranslator
						.getOldApplicationReportFromNew(newAppReport);
				oldProto.addApplications(oldAppReport);
			}
		}
		return oldProto.build();
	}
}
