/*
 * Lets callers of the BC application client interface reach a wrapped BlockingService that
 * implements the newer protocol. Each method takes the request declared by the BC interface and
 * forwards it through BCRpcUtils.runMethod under a fixed method name. Most calls pass the request
 * and response through and only cast the result. getApplicationReport, getApplications and the
 * three node-label calls turn the new response into a BC message through the translator classes.
 * submitApplication converts in the other direction: it rebuilds the BC request as a new request
 * before dispatch.
 */
package org.apache.hadoop.yarn.api.impl.pb.service;

import com.google.protobuf.BlockingService;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.security.proto.SecurityProtos;
import org.apache.hadoop.utils.BCRpcUtils;
import org.apache.hadoop.yarn.proto.BCApplicationClientProtocol;
import org.apache.hadoop.yarn.proto.BCYarnProtos;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos;
import org.apache.hadoop.yarn.proto.YarnProtos;
import org.apache.hadoop.yarn.proto.YarnServiceProtos;
import org.apache.hadoop.yarn.proto.translate.BCYarnProtosTranslator;
import org.apache.hadoop.yarn.proto.translate.BCYarnServiceProtosTranslator;

/**
 * Its only state is the wrapped service, which is set in the constructor and not reassigned in
 * this class.
 */
@InterfaceAudience.Private
public class ApplicationClientProtocolBCPBServiceImpl implements
    BCApplicationClientProtocol.ApplicationClientProtocolBCService.BlockingInterface {

  /**
   * Every call is dispatched to this service. It must expose a method under each name passed to
   * runMethod below.
   */
  private BlockingService service;

  public ApplicationClientProtocolBCPBServiceImpl(BlockingService impl) {
    this.service = impl;
  }

  /**
   * Pass-through: the BC interface declares the same request and response types here, so the
   * request goes out as received. The cast succeeds only if the wrapped service answers
   * forceKillApplication with a KillApplicationResponseProto.
   */
  @Override
  public YarnServiceProtos.KillApplicationResponseProto forceKillApplication(RpcController controller,
      YarnServiceProtos.KillApplicationRequestProto request) throws ServiceException {
    return (YarnServiceProtos.KillApplicationResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "forceKillApplication");
  }

  @Override
  public  BCYarnServiceProtos.BCGetApplicationReportResponseProto getApplicationReport(RpcController controller,
      YarnServiceProtos.GetApplicationReportRequestProto request) throws ServiceException {
    // The request is dispatched unchanged, and only the response is converted afterwards.
    YarnServiceProtos.GetApplicationReportResponseProto newProto =
        (YarnServiceProtos.GetApplicationReportResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "getApplicationReport");

    // A fresh BC response is built that holds just the translated application report. No other
    // field of the new response is copied into it.
    BCYarnServiceProtos.BCGetApplicationReportResponseProto.Builder oldProto =
        BCYarnServiceProtos.BCGetApplicationReportResponseProto.newBuilder();

    // A protobuf message getter returns the default instance when the field is unset, so the
    // translator gets a non-null message even if the service sent no report.
    BCYarnProtos.BCApplicationReportProto oldAppReport =
        BCYarnProtosTranslator.getOldApplicationReportFromNew(newProto.getApplicationReport());
    oldProto.setApplicationReport(oldAppReport);

    return oldProto.build();
  }

  /**
   * Cluster metrics, new-application and fail-attempt calls below are plain pass-throughs with the
   * same cast rule as forceKillApplication.
   */
  @Override
  public YarnServiceProtos.GetClusterMetricsResponseProto getClusterMetrics(RpcController controller,
      YarnServiceProtos.GetClusterMetricsRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetClusterMetricsResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getClusterMetrics");
  }

  @Override
  public YarnServiceProtos.GetNewApplicationResponseProto getNewApplication(RpcController controller,
      YarnServiceProtos.GetNewApplicationRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetNewApplicationResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getNewApplication");
  }

  @Override
  public YarnServiceProtos.FailApplicationAttemptResponseProto failApplicationAttempt(RpcController controller,
      YarnServiceProtos.FailApplicationAttemptRequestProto request) throws ServiceException {
    return (YarnServiceProtos.FailApplicationAttemptResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "failApplicationAttempt");
  }

  /**
   * Here the conversion runs on the request rather than the response. The BC request is rebuilt as
   * a new SubmitApplicationRequestProto, and the service's response is returned as it comes.
   */
  @Override
  public YarnServiceProtos.SubmitApplicationResponseProto submitApplication(RpcController controller,
      BCYarnServiceProtos.BCSubmitApplicationRequestProto oldProto) throws ServiceException {
    BCYarnProtos.BCApplicationSubmissionContextProto oldAppSubContext =
        oldProto.getApplicationSubmissionContext();
    // The translated context is the only part of the BC request that reaches the wrapped service.
    YarnProtos.ApplicationSubmissionContextProto newAppSubContext =
        BCYarnProtosTranslator.getNewAppSubmitContextFromOld(oldAppSubContext);

    // A new builder is used, so any field of the BC request other than the submission context is
    // not forwarded.
    YarnServiceProtos.SubmitApplicationRequestProto.Builder newProto =
        YarnServiceProtos.SubmitApplicationRequestProto.newBuilder();

    newProto.setApplicationSubmissionContext(newAppSubContext);

    // The wrapped service sees the rebuilt request, not the caller's BC message.
    return (YarnServiceProtos.SubmitApplicationResponseProto) BCRpcUtils
        .runMethod(this.service, controller, newProto.build(), "submitApplication");
  }

  @Override
  public BCYarnServiceProtos.BCGetApplicationsResponseProto getApplications(RpcController controller,
      YarnServiceProtos.GetApplicationsRequestProto request) throws ServiceException {
    YarnServiceProtos.GetApplicationsResponseProto newProto =
        (YarnServiceProtos.GetApplicationsResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "getApplications");

    // The whole new response, with every report it lists, is handed to the service translator in
    // one call. The variable holds that full BC list response, not a single report.
    BCYarnServiceProtos.BCGetApplicationsResponseProto oldAppReport =
        BCYarnServiceProtosTranslator.getOldGetApplicationsResponseProto(newProto);

    return oldAppReport;
  }

  /**
   * Node listing passes through unchanged, unlike the node-label calls further down.
   */
  @Override
  public YarnServiceProtos.GetClusterNodesResponseProto getClusterNodes(RpcController controller,
      YarnServiceProtos.GetClusterNodesRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetClusterNodesResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getClusterNodes");
  }

  @Override
  public YarnServiceProtos.GetQueueInfoResponseProto getQueueInfo(RpcController controller,
      YarnServiceProtos.GetQueueInfoRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetQueueInfoResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getQueueInfo");
  }

  @Override
  public YarnServiceProtos.GetQueueUserAclsInfoResponseProto getQueueUserAcls(RpcController controller,
      YarnServiceProtos.GetQueueUserAclsInfoRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetQueueUserAclsInfoResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getQueueUserAcls");
  }

  /**
   * The three delegation-token calls use the shared SecurityProtos messages, so no translation is
   * involved.
   */
  @Override
  public SecurityProtos.GetDelegationTokenResponseProto getDelegationToken(RpcController controller,
      SecurityProtos.GetDelegationTokenRequestProto request) throws ServiceException {
    return (SecurityProtos.GetDelegationTokenResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getDelegationToken");
  }

  @Override
  public SecurityProtos.RenewDelegationTokenResponseProto renewDelegationToken(RpcController controller,
      SecurityProtos.RenewDelegationTokenRequestProto request) throws ServiceException {
    return (SecurityProtos.RenewDelegationTokenResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "renewDelegationToken");
  }

  @Override
  public SecurityProtos.CancelDelegationTokenResponseProto cancelDelegationToken(RpcController controller,
      SecurityProtos.CancelDelegationTokenRequestProto request) throws ServiceException {
    return (SecurityProtos.CancelDelegationTokenResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "cancelDelegationToken");
  }

  /**
   * Queue moves, attempt and container queries, and the reservation calls that follow are all
   * forwarded unchanged and cast to the interface's response type.
   */
  @Override
  public YarnServiceProtos.MoveApplicationAcrossQueuesResponseProto moveApplicationAcrossQueues(RpcController controller,
      YarnServiceProtos.MoveApplicationAcrossQueuesRequestProto request) throws ServiceException {
    return (YarnServiceProtos.MoveApplicationAcrossQueuesResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "moveApplicationAcrossQueues");
  }

  @Override
  public YarnServiceProtos.GetApplicationAttemptReportResponseProto getApplicationAttemptReport(RpcController controller,
      YarnServiceProtos.GetApplicationAttemptReportRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetApplicationAttemptReportResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getApplicationAttemptReport");
  }

  @Override
  public YarnServiceProtos.GetApplicationAttemptsResponseProto getApplicationAttempts(RpcController controller,
      YarnServiceProtos.GetApplicationAttemptsRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetApplicationAttemptsResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getApplicationAttempts");
  }

  @Override
  public YarnServiceProtos.GetContainerReportResponseProto getContainerReport(RpcController controller,
      YarnServiceProtos.GetContainerReportRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetContainerReportResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getContainerReport");
  }

  @Override
  public YarnServiceProtos.GetContainersResponseProto getContainers(RpcController controller,
      YarnServiceProtos.GetContainersRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetContainersResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getContainers");
  }

  /**
   * Each reservation call depends on the string matching the wrapped service's method name. A typo
   * there makes the descriptor lookup fail rather than reaching a different method.
   */
  @Override
  public YarnServiceProtos.GetNewReservationResponseProto getNewReservation(RpcController controller,
      YarnServiceProtos.GetNewReservationRequestProto request) throws ServiceException {
    return (YarnServiceProtos.GetNewReservationResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getNewReservation");
  }

  @Override
  public YarnServiceProtos.ReservationSubmissionResponseProto submitReservation(RpcController controller,
      YarnServiceProtos.ReservationSubmissionRequestProto request) throws ServiceException {
    return (YarnServiceProtos.ReservationSubmissionResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "submitReservation");
  }

  @Override
  public YarnServiceProtos.ReservationUpdateResponseProto updateReservation(RpcController controller,
      YarnServiceProtos.ReservationUpdateRequestProto request) throws ServiceException {
    return (YarnServiceProtos.ReservationUpdateResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "updateReservation");
  }

  @Override
  public YarnServiceProtos.ReservationDeleteResponseProto deleteReservation(RpcController controller,
      YarnServiceProtos.ReservationDeleteRequestProto request) throws ServiceException {
    return (YarnServiceProtos.ReservationDeleteResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "deleteReservation");
  }

  @Override
  public YarnServiceProtos.ReservationListResponseProto listReservations(RpcController controller,
      YarnServiceProtos.ReservationListRequestProto request) throws ServiceException {
    return (YarnServiceProtos.ReservationListResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "listReservations");
  }

  /**
   * The string passed on is "getNodeToLabels", the interface's own method name, not the message
   * name NodesToLabels. It must stay equal to the name in the wrapped service's descriptor.
   */
  @Override
  public BCYarnServiceProtos.BCGetNodesToLabelsResponseProto getNodeToLabels(RpcController controller,
      YarnServiceProtos.GetNodesToLabelsRequestProto request) throws ServiceException {
    YarnServiceProtos.GetNodesToLabelsResponseProto newProto =
        (YarnServiceProtos.GetNodesToLabelsResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "getNodeToLabels");

    // Only the response is reshaped into the BC node-to-labels form. The request is forwarded as
    // received.
    return BCYarnServiceProtosTranslator.getOldGetNodesToLabelsResponseFromNew(newProto);
  }

  @Override
  public BCYarnServiceProtos.BCGetLabelsToNodesResponseProto getLabelsToNodes(RpcController controller,
      YarnServiceProtos.GetLabelsToNodesRequestProto request) throws ServiceException {
    YarnServiceProtos.GetLabelsToNodesResponseProto newProto =
        (YarnServiceProtos.GetLabelsToNodesResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "getLabelsToNodes");
    // The labels-to-nodes mapping is converted by its own translator method, separate from the
    // node-to-labels one above.
    return BCYarnServiceProtosTranslator.getOldLabelsToNodesResponseFromNew(newProto);
  }

  @Override
  public BCYarnServiceProtos.BCGetClusterNodeLabelsResponseProto getClusterNodeLabels(RpcController controller,
      YarnServiceProtos.GetClusterNodeLabelsRequestProto request) throws ServiceException {
    YarnServiceProtos.GetClusterNodeLabelsResponseProto newProto = (YarnServiceProtos.GetClusterNodeLabelsResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getClusterNodeLabels");
    // The cluster-wide label list gets the same treatment: dispatch unchanged, then translate the
    // whole response.
    return BCYarnServiceProtosTranslator.getOldClusterNodeLabelsResponseFromNew(newProto);
  }

  /**
   * No label-to-index mapping is applied here. The priority request reaches the wrapped service
   * exactly as the caller sent it.
   */
  @Override
  public YarnServiceProtos.UpdateApplicationPriorityResponseProto updateApplicationPriority(RpcController controller,
      YarnServiceProtos.UpdateApplicationPriorityRequestProto request) throws ServiceException {

    return (YarnServiceProtos.UpdateApplicationPriorityResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "updateApplicationPriority");
  }

  /**
   * The Java method and the dispatched name are both signalToContainer, while the messages are
   * named SignalContainer. The string has to follow the service descriptor, not the message names.
   */
  @Override
  public YarnServiceProtos.SignalContainerResponseProto signalToContainer(RpcController controller,
      YarnServiceProtos.SignalContainerRequestProto request) throws ServiceException {

    return (YarnServiceProtos.SignalContainerResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "signalToContainer");
  }

  @Override
  public YarnServiceProtos.UpdateApplicationTimeoutsResponseProto updateApplicationTimeouts(RpcController controller,
      YarnServiceProtos.UpdateApplicationTimeoutsRequestProto request) throws ServiceException {

    return (YarnServiceProtos.UpdateApplicationTimeoutsResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "updateApplicationTimeouts");
  }

  /**
   * The dispatched name getResourceProfiles differs from the message name GetAllResourceProfiles.
   * It must match the wrapped service's method name.
   */
  @Override
  public YarnServiceProtos.GetAllResourceProfilesResponseProto getResourceProfiles(RpcController controller,
      YarnServiceProtos.GetAllResourceProfilesRequestProto request) throws ServiceException {

    return (YarnServiceProtos.GetAllResourceProfilesResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getResourceProfiles");
  }

  @Override
  public YarnServiceProtos.GetResourceProfileResponseProto getResourceProfile(RpcController controller,
      YarnServiceProtos.GetResourceProfileRequestProto request) throws ServiceException {

    return (YarnServiceProtos.GetResourceProfileResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getResourceProfile");
  }

  /**
   * As with the profile calls, the name getResourceTypeInfo is what the descriptor lookup uses,
   * not the GetAllResourceTypeInfo message name.
   */
  @Override
  public YarnServiceProtos.GetAllResourceTypeInfoResponseProto getResourceTypeInfo(RpcController controller,
      YarnServiceProtos.GetAllResourceTypeInfoRequestProto request) throws ServiceException {

    return (YarnServiceProtos.GetAllResourceTypeInfoResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "getResourceTypeInfo");
  }
}
