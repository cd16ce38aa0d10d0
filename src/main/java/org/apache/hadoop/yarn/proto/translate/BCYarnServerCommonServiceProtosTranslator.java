/*
 * Converts a node heartbeat request from the BC message form into the current
 * NodeHeartbeatRequestProto, field by field. Node status, both master keys and node labels are
 * copied as the same message types. Each copy is guarded by a has check, so a field absent in the
 * input stays absent in the output instead of becoming a default instance. Log aggregation reports
 * arrive wrapped, one per BCLogAggregationReportsForAppsProto. Each wrapper is unwrapped, and its
 * inner report is rebuilt as a LogAggregationReportProto and appended to the request's list.
 */
package org.apache.hadoop.yarn.proto.translate;

import static org.apache.hadoop.utils.BCRpcUtils.isNotEmptyCollection;

import java.util.List;

import org.apache.hadoop.yarn.proto.BCYarnServerCommonServiceProtos.BCLogAggregationReportProto;
import org.apache.hadoop.yarn.proto.BCYarnServerCommonServiceProtos.BCLogAggregationReportsForAppsProto;
import org.apache.hadoop.yarn.proto.BCYarnServerCommonServiceProtos.BCNodeHeartbeatRequestProto;
import org.apache.hadoop.yarn.proto.YarnServerCommonServiceProtos.LogAggregationReportProto;
import org.apache.hadoop.yarn.proto.YarnServerCommonServiceProtos.NodeHeartbeatRequestProto;

public class BCYarnServerCommonServiceProtosTranslator extends
		AbstractProtosTranslator {
	public static NodeHeartbeatRequestProto getNewNodeHeartbeartRequestProto(
			BCNodeHeartbeatRequestProto oldProto) {
		// A null input yields null rather than an empty request.
		if (oldProto == null) {
			return null;
		}
		NodeHeartbeatRequestProto.Builder newProto = NodeHeartbeatRequestProto
				.newBuilder();
		if (oldProto.hasNodeStatus()) {
			newProto.setNodeStatus(oldProto.getNodeStatus());
		}
		if (oldProto.hasLastKnownContainerTokenMasterKey()) {
			newProto.setLastKnownContainerTokenMasterKey(oldProto
					.getLastKnownContainerTokenMasterKey());
		}
		if (oldProto.hasLastKnownNmTokenMasterKey()) {
			newProto.setLastKnownNmTokenMasterKey(oldProto
					.getLastKnownNmTokenMasterKey());
		}
		if (oldProto.hasNodeLabels()) {
			newProto.setNodeLabels(oldProto.getNodeLabels());
		}
		List<BCLogAggregationReportsForAppsProto> bcLogAggregationReportsForAppsProtos = oldProto
				.getLogAggregationReportsForAppsList();
		if (isNotEmptyCollection(bcLogAggregationReportsForAppsProtos)) {
			for (BCLogAggregationReportsForAppsProto bcLogAggregationReportsForAppsProto : bcLogAggregationReportsForAppsProtos) {
				// Wrappers without a report are skipped, so the output list can be shorter than
				// the input: three wrappers, one of them lacking a report, give two entries.
				if (bcLogAggregationReportsForAppsProto
						.hasLogAggregationReport()) {
					BCLogAggregationReportProto bcLogAggregationReportProto = bcLogAggregationReportsForAppsProto
							.getLogAggregationReport();
					LogAggregationReportProto.Builder logAggregationReportProtoBuilder = LogAggregationReportProto
							.newBuilder();
					if (bcLogAggregationReportProto.hasApplicationId()) {
						logAggregationReportProtoBuilder
								.setApplicationId(bcLogAggregationReportProto
										.getApplicationId());
					}
					if (bcLogAggregationReportProto.hasLogAggregationStatus()) {
						logAggregationReportProtoBuilder
								.setLogAggregationStatus(bcLogAggregationReportProto
										.getLogAggregationStatus());
					}
					if (bcLogAggregationReportProto.hasDiagnostics()) {
						logAggregationReportProtoBuilder
								.setDiagnostics(bcLogAggregationReportProto
										.getDiagnostics());
					}
					// Reports are appended in wrapper order, and only the application id, status
					// and diagnostics set on the inner report are carried over.
					newProto.addLogAggregationReportsForApps(logAggregationReportProtoBuilder);
				}
			}
		}
		return newProto.build();
	}
}
