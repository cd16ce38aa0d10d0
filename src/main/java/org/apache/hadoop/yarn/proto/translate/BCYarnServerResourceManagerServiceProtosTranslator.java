/*
 * Converts two node-label admin requests from the BC message forms into the current resource
 * manager service protos. Adding cluster labels is a straight list copy. Replacing labels on nodes
 * rebuilds each entry, turning every NodeIdToLabelsNameProto into a NodeIdToLabelsProto with the
 * same node id and labels. Both methods return null for a null input.
 */
package org.apache.hadoop.yarn.proto.translate;

import static org.apache.hadoop.utils.BCRpcUtils.isNotEmptyCollection;

import java.util.List;

import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerServiceProtos.BCAddToClusterNodeLabelsRequestProto;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerServiceProtos.BCReplaceLabelsOnNodeRequestProto;
import org.apache.hadoop.yarn.proto.YarnProtos.NodeIdToLabelsProto;
import org.apache.hadoop.yarn.proto.YarnProtos.NodeLabelProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos.AddToClusterNodeLabelsRequestProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos.NodeIdToLabelsNameProto;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos.ReplaceLabelsOnNodeRequestProto;

public class BCYarnServerResourceManagerServiceProtosTranslator extends
		AbstractProtosTranslator {
	public static AddToClusterNodeLabelsRequestProto getNewAddToClusterNodeLabelsRequestProto(
			BCAddToClusterNodeLabelsRequestProto oldProto) {
		if (oldProto == null) {
			return null;
		}
		AddToClusterNodeLabelsRequestProto.Builder newProto = AddToClusterNodeLabelsRequestProto
				.newBuilder();
		List<NodeLabelProto> nodeLabelProtos = oldProto.getNodeLabelsList();
		if (isNotEmptyCollection(nodeLabelProtos)) {
			// The label messages have the same type in the new request, so the whole list is
			// appended without conversion.
			newProto.addAllNodeLabels(nodeLabelProtos);
		}
		return newProto.build();
	}

	public static ReplaceLabelsOnNodeRequestProto getNewReplaceLabelsOnNodeRequestProto(
			BCReplaceLabelsOnNodeRequestProto oldProto) {
		if (oldProto == null) {
			return null;
		}
		ReplaceLabelsOnNodeRequestProto.Builder newProto = ReplaceLabelsOnNodeRequestProto
				.newBuilder();
		List<NodeIdToLabelsNameProto> nodeIdToLabelsNameProtos = oldProto
				.getNodeToLabelsList();
		if (isNotEmptyCollection(nodeIdToLabelsNameProtos)) {
			for (NodeIdToLabelsNameProto nodeIdToLabelsNameProto : nodeIdToLabelsNameProtos) {
				// One output entry is added per input entry, even when it has neither a node id
				// nor labels, so list length and order are preserved.
				NodeIdToLabelsProto.Builder newNodeIdToLabelsProto = NodeIdToLabelsProto
						.newBuilder();
				if (nodeIdToLabelsNameProto.hasNodeId()) {
					newNodeIdToLabelsProto.setNodeId(nodeIdToLabelsNameProto
							.getNodeId());
				}
				if (isNotEmptyCollection(nodeIdToLabelsNameProto
						.getNodeLabelsList())) {
					newNodeIdToLabelsProto.addAllNodeLabels(nodeIdToLabelsNameProto
							.getNodeLabelsList());
				}
				newProto.addNodeToLabels(newNodeIdToLabelsProto);
			}
		}
		return newProto.build();
	}
}
