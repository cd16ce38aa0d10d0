/*
 * Adapts the backward-compatible resource tracker interface onto a wrapped protobuf
 * BlockingService. Each call goes through BCRpcUtils.runMethod with a method-name string, and the
 * result is cast to the declared response. Registration and unregistration requests pass through
 * unchanged. Heartbeat requests arrive as BCNodeHeartbeatRequestProto and are converted by
 * BCYarnServerCommonServiceProtosTranslator first.
 */
package org.apache.hadoop.yarn.api.impl.pb.service;

import com.google.protobuf.BlockingService;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import org.apache.hadoop.utils.BCRpcUtils;
import org.apache.hadoop.yarn.proto.BCResourceTracker;
import org.apache.hadoop.yarn.proto.BCYarnServerCommonServiceProtos;
import org.apache.hadoop.yarn.proto.YarnServerCommonServiceProtos;
import org.apache.hadoop.yarn.proto.translate.BCYarnServerCommonServiceProtosTranslator;

public class ResourceTrackerBCPBServiceImpl implements BCResourceTracker.ResourceTrackerBCService.BlockingInterface {
    
    /**
     * Service that every call is forwarded to; it is set only by the constructor.
     */
    private BlockingService service;
    
    public ResourceTrackerBCPBServiceImpl(
            BlockingService service) {
        this.service = service;
    }
    
    @Override
    public YarnServerCommonServiceProtos.RegisterNodeManagerResponseProto registerNodeManager(RpcController controller, YarnServerCommonServiceProtos.RegisterNodeManagerRequestProto request) throws ServiceException {
        return (YarnServerCommonServiceProtos.RegisterNodeManagerResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "registerNodeManager");
    }
    
    @Override
    public YarnServerCommonServiceProtos.NodeHeartbeatResponseProto nodeHeartbeat(RpcController controller, BCYarnServerCommonServiceProtos.BCNodeHeartbeatRequestProto request) throws ServiceException {
        // Heartbeat is the only call here whose request type differs from the wrapped service's,
        // so it is translated before delegation; the response is passed back without translation.
        YarnServerCommonServiceProtos.NodeHeartbeatRequestProto oldProto = BCYarnServerCommonServiceProtosTranslator.getNewNodeHeartbeartRequestProto(request);
        return (YarnServerCommonServiceProtos.NodeHeartbeatResponseProto) BCRpcUtils.runMethod(this.service, controller, oldProto, "nodeHeartbeat");
    }
    
    @Override
    public YarnServerCommonServiceProtos.UnRegisterNodeManagerResponseProto unRegisterNodeManager(RpcController controller, YarnServerCommonServiceProtos.UnRegisterNodeManagerRequestProto request) throws ServiceException {
        return (YarnServerCommonServiceProtos.UnRegisterNodeManagerResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "unRegisterNodeManager");
    }
}
