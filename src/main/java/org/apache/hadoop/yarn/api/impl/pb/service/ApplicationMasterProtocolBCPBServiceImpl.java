/*
 * Exposes the BC application master interface on top of a wrapped BlockingService, dispatching
 * each call by method name through BCRpcUtils.runMethod. Registration and finish pass their
 * requests and responses through with a cast. allocate forwards its request unchanged and converts
 * the new allocation response into the BC form.
 */
package org.apache.hadoop.yarn.api.impl.pb.service;

import com.google.protobuf.BlockingService;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import org.apache.hadoop.utils.BCRpcUtils;
import org.apache.hadoop.yarn.proto.BCApplicationMasterProtocol;
import org.apache.hadoop.yarn.proto.BCYarnServiceProtos;
import org.apache.hadoop.yarn.proto.YarnServiceProtos;
import org.apache.hadoop.yarn.proto.translate.BCYarnServiceProtosTranslator;

public class ApplicationMasterProtocolBCPBServiceImpl implements
    BCApplicationMasterProtocol.ApplicationMasterProtocolBCService.BlockingInterface {

  /**
   * Only state: the wrapped service, set by the constructor and used by all three calls.
   */
  private BlockingService service;

  public ApplicationMasterProtocolBCPBServiceImpl(BlockingService impl) {
    this.service = impl;
  }

  @Override
  public YarnServiceProtos.RegisterApplicationMasterResponseProto registerApplicationMaster(RpcController controller,
      YarnServiceProtos.RegisterApplicationMasterRequestProto request) throws ServiceException {
    // The cast requires the wrapped service to answer registerApplicationMaster with a
    // RegisterApplicationMasterResponseProto.
    return (YarnServiceProtos.RegisterApplicationMasterResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "registerApplicationMaster");
  }

  @Override
  public YarnServiceProtos.FinishApplicationMasterResponseProto finishApplicationMaster(RpcController controller,
      YarnServiceProtos.FinishApplicationMasterRequestProto request) throws ServiceException {
    return (YarnServiceProtos.FinishApplicationMasterResponseProto) BCRpcUtils
        .runMethod(this.service, controller, request, "finishApplicationMaster");
  }

  // 转换成旧的AM与RM协议
  @Override
  public BCYarnServiceProtos.BCAllocateResponseProto allocate(RpcController controller,
      YarnServiceProtos.AllocateRequestProto request) throws ServiceException {
    // A ServiceException from the wrapped service propagates from here before any translation
    // runs.
    YarnServiceProtos.AllocateResponseProto newProto =
        (YarnServiceProtos.AllocateResponseProto) BCRpcUtils
            .runMethod(this.service, controller, request, "allocate");

    // The caller receives the translated BC message in place of newProto.
    return BCYarnServiceProtosTranslator.getOldAllocateResponseProtoFromNew(newProto);
  }
}
