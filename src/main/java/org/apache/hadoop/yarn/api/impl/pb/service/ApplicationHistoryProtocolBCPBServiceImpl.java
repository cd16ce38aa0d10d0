/*
 * Adapts the BC application history interface to a wrapped BlockingService in the same way as the
 * client protocol adapter: each call is dispatched by method name through BCRpcUtils.runMethod.
 * getApplicationReport and getApplications translate the new responses into BC messages. The
 * attempt, container and delegation-token calls forward the request and cast the response
 * unchanged.
 */
package org.apache.hadoop.yarn.api.impl.pb.service;

import com.google.protobuf.BlockingService;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import org.apache.hadoop.security.proto.SecurityProtos;
import org.apache.hadoop.utils.BCRpcUtils;
import org.apache.hadoop.yarn.proto.BCApplicationHistoryProtocol;
import org.apache.hadoop.yarn.proto.BCYarnProtos;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos;
import org.apache.hadoop.yarn.proto.YarnServiceProtos;
import org.apache.hadoop.yarn.proto.translate.BCYarnProtosTranslator;
import org.apache.hadoop.yarn.proto.translate.BCYarnServiceProtosTranslator;

/**
 * Unlike the client protocol adapter, this class carries no audience annotation. The methods it
 * handles are a subset of that adapter's calls.
 */
public class ApplicationHistoryProtocolBCPBServiceImpl implements
    BCApplicationHistoryProtocol.ApplicationHistoryProtocolBCService.BlockingInterface {

  /**
   * The history service every call reaches. It is set once by the constructor.
   */
  private BlockingService service;

  public ApplicationHistoryProtocolBCPBServiceImpl(BlockingService service) {
    this.service = service;
  }


  /**
   * Same conversion as the client adapter's getApplicationReport: dispatch the request unchanged,
   * then wrap the translated report in a new BC response.
   */
  @Override
  public BCYarnServiceProtos.BCGetApplicationReportResponseProto getApplicationReport(RpcController controller,
      YarnServiceProtos.GetApplicationReportRequestProto request) throws ServiceException {
    YarnServiceProtos.GetApplicationReportResponseProto newProto =
        (YarnServiceProtos.GetApplicationReportResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "getApplicationReport");

    // The BC response carries only the application report field; nothing else from the new
    // response is copied.
    BCYarnServiceProtos.BCGetApplicationReportResponseProto.Builder oldProto =
        BCYarnServiceProtos.BCGetApplicationReportResponseProto.newBuilder();

    // If the history service returns no report, the getter yields the empty default message, and
    // that is what gets translated.
    BCYarnProtos.BCApplicationReportProto oldAppReport =
        BCYarnProtosTranslator.getOldApplicationReportFromNew(newProto.getApplicationReport());
    oldProto.setApplicationReport(oldAppReport);

    return oldProto.build();
  }

  /**
   * The whole list response is converted in one translator call, so each report it holds goes
   * through the same mapping as the single-report call.
   */
  @Override
  public BCYarnServiceProtos.BCGetApplicationsResponseProto getApplications(RpcController controller,
      YarnServiceProtos.GetApplicationsRequestProto request) throws ServiceException {
    YarnServiceProtos.GetApplicationsResponseProto newProto =
        (YarnServiceProtos.GetApplicationsResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "getApplications");

    BCYarnServiceProtos.BCGetApplicationsResponseProto oldAppReport =
        BCYarnServiceProtosTranslator.getOldGetApplicationsResponseProto(newProto);

    return oldAppReport;
  }

  /**
   * Attempt and container queries need no conversion. Each cast requires the wrapped service to
   * answer with exactly the declared response type.
   */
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

  /**
   * Dispatch uses the string "getContainerReport". A mismatch with the wrapped service's
   * descriptor makes the lookup fail.
   */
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
   * Token operations are forwarded with the shared SecurityProtos messages, as in the client
   * adapter.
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

}
