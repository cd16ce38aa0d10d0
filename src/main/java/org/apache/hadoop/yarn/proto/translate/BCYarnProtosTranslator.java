/*
 * Copies YARN protocol buffer messages between YarnProtos types and BCYarnProtos types, with one
 * static method per message pair. Each method fills a fresh builder by copying only the fields
 * present in its input, so a field unset in the source stays unset rather than being written with
 * a default. Where the two shapes differ, label strings are wrapped into NodeLabelProto messages,
 * a single AM resource request becomes a list entry, and priority and expiry values are converted
 * with fallbacks. The methods share no state and can be called in any order.
 */
package org.apache.hadoop.yarn.proto.translate;

import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.hadoop.utils.BCRpcUtils;
import org.apache.hadoop.yarn.proto.BCYarnProtos;
import org.apache.hadoop.yarn.proto.YarnProtos;

/**
 * Stateless; it inherits the throwing constructor, so any instantiation fails and it is used only
 * through its static methods.
 */
public class BCYarnProtosTranslator extends AbstractProtosTranslator {

    /**
     * Converts a current application report into the BC report. Only the fields tested below are
     * carried over, each copied only when set, and anything else in the input is dropped; a report
     * with no fields set yields an empty BC report.
     */
    public static BCYarnProtos.BCApplicationReportProto getOldApplicationReportFromNew(YarnProtos.ApplicationReportProto newAppReport) {

        BCYarnProtos.BCApplicationReportProto.Builder  oldAppReport = BCYarnProtos.BCApplicationReportProto.newBuilder();

        if (newAppReport.hasApplicationId()) {
            oldAppReport.setApplicationId(newAppReport.getApplicationId());
        }

        if (newAppReport.hasUser()) {
            oldAppReport.setUser(newAppReport.getUser());
        }

        if (newAppReport.hasQueue()) {
            oldAppReport.setQueue(newAppReport.getQueue());
        }

        if (newAppReport.hasName()) {
            oldAppReport.setName(newAppReport.getName());
        }

        if (newAppReport.hasHost()) {
            oldAppReport.setHost(newAppReport.getHost());
        }

        if (newAppReport.hasRpcPort()) {
            oldAppReport.setRpcPort(newAppReport.getRpcPort());
        }

        if (newAppReport.hasClientToAmToken()) {
            oldAppReport.setClientToAmToken(newAppReport.getClientToAmToken());
        }

        if (newAppReport.hasYarnApplicationState()) {
            oldAppReport.setYarnApplicationState(newAppReport.getYarnApplicationState());
        }

        if (newAppReport.hasTrackingUrl()) {
            oldAppReport.setTrackingUrl(newAppReport.getTrackingUrl());
        }

        if (newAppReport.hasDiagnostics()) {
            oldAppReport.setDiagnostics(newAppReport.getDiagnostics());
        }

        if (newAppReport.hasStartTime()) {
            oldAppReport.setStartTime(newAppReport.getStartTime());
        }

        if (newAppReport.hasFinishTime()) {
            oldAppReport.setFinishTime(newAppReport.getFinishTime());
        }

        if (newAppReport.hasFinalApplicationStatus()) {
            oldAppReport.setFinalApplicationStatus(newAppReport.getFinalApplicationStatus());
        }

        if (newAppReport.hasAppResourceUsage()) {
            oldAppReport.setAppResourceUsage(newAppReport.getAppResourceUsage());
        }

        if (newAppReport.hasOriginalTrackingUrl()) {
            oldAppReport.setOriginalTrackingUrl(newAppReport.getOriginalTrackingUrl());
        }

        if (newAppReport.hasCurrentApplicationAttemptId()) {
            oldAppReport.setCurrentApplicationAttemptId(newAppReport.getCurrentApplicationAttemptId());
        }

        if (newAppReport.hasProgress()) {
            oldAppReport.setProgress(newAppReport.getProgress());
        }

        if (newAppReport.hasApplicationType()) {
            oldAppReport.setApplicationType(newAppReport.getApplicationType());
        }

        if (newAppReport.hasAmRmToken()) {
            oldAppReport.setAmRmToken(newAppReport.getAmRmToken());
        }

        // Tags are a repeated field with no has method, so presence is judged by
        // BCRpcUtils.isNotEmptyCollection; an empty list adds nothing.
        if (BCRpcUtils.isNotEmptyCollection(newAppReport.getApplicationTagsList())) {
            oldAppReport.addAllApplicationTags(newAppReport.getApplicationTagsList());
        }

        if (newAppReport.hasLogAggregationStatus()) {
            oldAppReport.setLogAggregationStatus(newAppReport.getLogAggregationStatus());
        }

        if (newAppReport.hasAppNodeLabelExpression()) {
            oldAppReport.setAppNodeLabelExpression(newAppReport.getAppNodeLabelExpression());
        }

        if (newAppReport.hasAmNodeLabelExpression()) {
            oldAppReport.setAmNodeLabelExpression(newAppReport.getAmNodeLabelExpression());
        }

        return oldAppReport.build();
    }

    /**
     * Converts a BC submission context into the current one, copying each present field and then
     * deriving priority and a lifetime timeout from BC-only fields.
     */
    public static YarnProtos.ApplicationSubmissionContextProto getNewAppSubmitContextFromOld (BCYarnProtos.BCApplicationSubmissionContextProto oldAppSubContext) {
        YarnProtos.ApplicationSubmissionContextProto.Builder newAppSubContext = YarnProtos.ApplicationSubmissionContextProto.newBuilder();

        if (oldAppSubContext.hasApplicationId()) {
            newAppSubContext.setApplicationId(oldAppSubContext.getApplicationId());
        }

        if (oldAppSubContext.hasApplicationName()) {
            newAppSubContext.setApplicationName(oldAppSubContext.getApplicationName());
        }

        if (oldAppSubContext.hasQueue()) {
            newAppSubContext.setQueue(oldAppSubContext.getQueue());
        }

        if (oldAppSubContext.hasPriority()) {
            newAppSubContext.setPriority(oldAppSubContext.getPriority());
        }

        if (oldAppSubContext.hasAmContainerSpec()) {
            newAppSubContext.setAmContainerSpec(oldAppSubContext.getAmContainerSpec());
        }

        if (oldAppSubContext.hasCancelTokensWhenComplete()) {
            newAppSubContext.setCancelTokensWhenComplete(oldAppSubContext.getCancelTokensWhenComplete());
        }

        if (oldAppSubContext.hasUnmanagedAm()) {
            newAppSubContext.setUnmanagedAm(oldAppSubContext.getUnmanagedAm());
        }

        if (oldAppSubContext.hasMaxAppAttempts()) {
            newAppSubContext.setMaxAppAttempts(oldAppSubContext.getMaxAppAttempts());
        }

        if (oldAppSubContext.hasResource()) {
            newAppSubContext.setResource(oldAppSubContext.getResource());
        }

        if (oldAppSubContext.hasApplicationType()) {
            newAppSubContext.setApplicationType(oldAppSubContext.getApplicationType());
        }

        if (oldAppSubContext.hasKeepContainersAcrossApplicationAttempts()) {
            newAppSubContext.setKeepContainersAcrossApplicationAttempts(oldAppSubContext.getKeepContainersAcrossApplicationAttempts());
        }

        if (BCRpcUtils.isNotEmptyCollection(oldAppSubContext.getApplicationTagsList())) {
            newAppSubContext.addAllApplicationTags(oldAppSubContext.getApplicationTagsList());
        }

        if (oldAppSubContext.hasAttemptFailuresValidityInterval()) {
            newAppSubContext.setAttemptFailuresValidityInterval(oldAppSubContext.getAttemptFailuresValidityInterval());
        }

        if (oldAppSubContext.hasLogAggregationContext()) {
            newAppSubContext.setLogAggregationContext(oldAppSubContext.getLogAggregationContext());
        }

        if (oldAppSubContext.hasReservationId()) {
            newAppSubContext.setReservationId(oldAppSubContext.getReservationId());
        }
        if (oldAppSubContext.hasNodeLabelExpression()) {
            newAppSubContext.setNodeLabelExpression(oldAppSubContext.getNodeLabelExpression());
        }
        // The BC context holds one AM resource request while the new one holds a list, so the
        // single request is appended to the fresh builder as its only entry.
        if (oldAppSubContext.hasAmContainerResourceRequest()) {
            newAppSubContext.addAmContainerResourceRequest(oldAppSubContext.getAmContainerResourceRequest());
        }

        // Runs after the plain priority copy so that an explicit priority wins; the BC
        // applicationPriority is used only as a fallback when none was set.
        if (!newAppSubContext.hasPriority()
                && oldAppSubContext.hasApplicationPriority()) {
            // getPriorityIndex signals an unmapped value with -1, and in that case priority stays
            // unset.
            int priority = BCRpcUtils.getPriorityIndex(oldAppSubContext.getApplicationPriority().getAppPriority());
            if (priority != -1) {
                YarnProtos.PriorityProto.Builder priorityProto = YarnProtos.PriorityProto.newBuilder();
                priorityProto.setPriority(priority);
                newAppSubContext.setPriority(priorityProto);
            }
        }

        if (oldAppSubContext.hasExecExpireTime()) {
            String execExpireTimeStr = oldAppSubContext.getExecExpireTime();
            // A null, empty or non-numeric string parses to the -1 default. For example, "3600"
            // becomes a lifetime timeout of 3600, while "abc", "0" or "-5" add no timeout because
            // only positive values pass.
            long execExpireTime = NumberUtils.toLong(execExpireTimeStr, -1);
            if (execExpireTime > 0) {
                // Stored as an APP_TIMEOUT_LIFETIME entry, with the parsed value passed through
                // unchanged.
                YarnProtos.ApplicationTimeoutMapProto.Builder appTimeout = YarnProtos.ApplicationTimeoutMapProto.newBuilder()
                    .setApplicationTimeoutType(YarnProtos.ApplicationTimeoutTypeProto.APP_TIMEOUT_LIFETIME)
                    .setTimeout(execExpireTime);
                newAppSubContext.addApplicationTimeouts(appTimeout);
            }
        }
        return newAppSubContext.build();
    }


    /**
     * Converts a node-to-labels mapping whose labels are plain strings into the info form, where
     * each label becomes a NodeLabelProto with only its name set.
     */
    public static BCYarnProtos.NodeIdToLabelsInfoProto getNodeIdToLabelsInfoFromNodeIdToLabels(YarnProtos.NodeIdToLabelsProto nodeIdToLabelsProto) {

        BCYarnProtos.NodeIdToLabelsInfoProto.Builder nodeIdToLabelsInfoProto = BCYarnProtos.NodeIdToLabelsInfoProto.newBuilder();

        if (nodeIdToLabelsProto.hasNodeId()) {
            nodeIdToLabelsInfoProto.setNodeId(nodeIdToLabelsProto.getNodeId());
        }

        List<String> nodeLabelsList = nodeIdToLabelsProto.getNodeLabelsList();

        if (BCRpcUtils.isNotEmptyCollection(nodeLabelsList)) {
            // Labels keep their input order and duplicates are kept; an empty list leaves the node
            // with no labels.
            for (String nodeLabels : nodeLabelsList) {
                YarnProtos.NodeLabelProto.Builder nodeLabelProto = YarnProtos.NodeLabelProto.newBuilder();
                nodeLabelProto.setName(nodeLabels);
                nodeIdToLabelsInfoProto.addNodeLabels(nodeLabelProto);
            }
        }

        return nodeIdToLabelsInfoProto.build();
    }


    /**
     * Converts a label-to-nodes mapping from the new form, where the label is a string, to the BC
     * form, which wraps it in a NodeLabelProto; node ids are copied unchanged.
     */
    public static BCYarnProtos.BCLabelsToNodeIdsProto getOldLabelsToNodesFromNew(YarnProtos.LabelsToNodeIdsProto newLabelsToNodeIdsProto) {
        BCYarnProtos.BCLabelsToNodeIdsProto.Builder oldLabelsToNodeIdsProto = BCYarnProtos.BCLabelsToNodeIdsProto.newBuilder();

        if (newLabelsToNodeIdsProto.hasNodeLabels()) {
            YarnProtos.NodeLabelProto.Builder nodeLabelProto = YarnProtos.NodeLabelProto.newBuilder();
            nodeLabelProto.setName(newLabelsToNodeIdsProto.getNodeLabels());
            oldLabelsToNodeIdsProto.setNodeLabels(nodeLabelProto);
        }

        List<YarnProtos.NodeIdProto> nodeIdList = newLabelsToNodeIdsProto.getNodeIdList();
        // An empty node id list adds nothing, leaving the BC message with no node ids.
        if (BCRpcUtils.isNotEmptyCollection(nodeIdList)) {
            oldLabelsToNodeIdsProto.addAllNodeId(nodeIdList);
        }

        return oldLabelsToNodeIdsProto.build();
    }
}
