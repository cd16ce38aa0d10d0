/*
 * Adapts a backward-compatible admin RPC interface onto an existing protobuf BlockingService. Each
 * interface method hands its controller and request to BCRpcUtils.runMethod, together with the
 * wrapped service and a method-name string, and casts the result to the response type it declares.
 * Most requests already have the shape the wrapped service takes and pass through as they are. The
 * two node-label requests arrive as BC proto types and are first rebuilt into
 * YarnServerResourceManagerServiceProtos requests by
 * BCYarnServerResourceManagerServiceProtosTranslator. Responses are never translated, and the only
 * shared state is the service given to the constructor.
 */
package org.apache.hadoop.yarn.api.impl.pb.service;

import com.google.protobuf.BlockingService;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import org.apache.hadoop.utils.BCRpcUtils;
import org.apache.hadoop.yarn.proto.BCResourceManagerAdministrationProtocol;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerServiceProtos;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos;
import org.apache.hadoop.yarn.proto.translate.BCYarnServerResourceManagerServiceProtosTranslator;

/**
 * Every method follows the same delegate-then-cast pattern, so adding an RPC to the interface
 * means adding one more method here with its own name string and response cast.
 */
public class ResourceManagerAdministrationProtocolBCPBServiceImpl
        implements BCResourceManagerAdministrationProtocol.ResourceManagerAdministrationProtocolBCService.BlockingInterface {
    
    /**
     * Wrapped service that receives every delegated call; it is assigned once by the constructor,
     * never reassigned here, and nothing in this class checks it for null.
     */
    private BlockingService service;
    
    /**
     * Takes the service to which all calls are forwarded; this class only stores the reference and
     * does not create or close it.
     */
    public ResourceManagerAdministrationProtocolBCPBServiceImpl(
            BlockingService service) {
        this.service = service;
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshQueuesResponseProto refreshQueues(RpcController controller, YarnServerResourceManagerServiceProtos.RefreshQueuesRequestProto request) throws ServiceException {
        // The string names the target call for runMethod and matches the interface method name;
        // the cast throws ClassCastException if runMethod returns any other message type.
        return (YarnServerResourceManagerServiceProtos.RefreshQueuesResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshQueues");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshNodesResponseProto refreshNodes(RpcController controller, YarnServerResourceManagerServiceProtos.RefreshNodesRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshNodesResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshNodes");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshSuperUserGroupsConfigurationResponseProto refreshSuperUserGroupsConfiguration(RpcController controller,
            YarnServerResourceManagerServiceProtos.RefreshSuperUserGroupsConfigurationRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshSuperUserGroupsConfigurationResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshSuperUserGroupsConfiguration");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshUserToGroupsMappingsResponseProto refreshUserToGroupsMappings(RpcController controller,
            YarnServerResourceManagerServiceProtos.RefreshUserToGroupsMappingsRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshUserToGroupsMappingsResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshUserToGroupsMappings");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshAdminAclsResponseProto refreshAdminAcls(RpcController controller,
            YarnServerResourceManagerServiceProtos.RefreshAdminAclsRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshAdminAclsResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshAdminAcls");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshServiceAclsResponseProto refreshServiceAcls(RpcController controller,
            YarnServerResourceManagerServiceProtos.RefreshServiceAclsRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshServiceAclsResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshServiceAcls");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.GetGroupsForUserResponseProto getGroupsForUser(RpcController controller, YarnServerResourceManagerServiceProtos.GetGroupsForUserRequestProto request) throws ServiceException {
        // A read-only query, yet it goes through the same delegation path as the refresh calls
        // with no handling of its own.
        return (YarnServerResourceManagerServiceProtos.GetGroupsForUserResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "getGroupsForUser");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.UpdateNodeResourceResponseProto updateNodeResource(RpcController controller, YarnServerResourceManagerServiceProtos.UpdateNodeResourceRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.UpdateNodeResourceResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "updateNodeResource");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshNodesResourcesResponseProto refreshNodesResources(RpcController controller,
            YarnServerResourceManagerServiceProtos.RefreshNodesResourcesRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshNodesResourcesResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshNodesResources");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.AddToClusterNodeLabelsResponseProto addToClusterNodeLabels(RpcController controller,
            BCYarnServerResourceManagerServiceProtos.BCAddToClusterNodeLabelsRequestProto request) throws ServiceException {
        // The incoming BCAddToClusterNodeLabelsRequestProto is not the type the wrapped service
        // takes, so the translator rebuilds it as the YarnServerResourceManagerServiceProtos
        // request; despite its name, oldProto holds that translated request.
        YarnServerResourceManagerServiceProtos.AddToClusterNodeLabelsRequestProto oldProto = BCYarnServerResourceManagerServiceProtosTranslator.getNewAddToClusterNodeLabelsRequestProto(request);
        // Only the request is converted; the response comes back in the wrapped service's own type
        // and is returned unchanged after the cast.
        return (YarnServerResourceManagerServiceProtos.AddToClusterNodeLabelsResponseProto) BCRpcUtils.runMethod(this.service, controller, oldProto, "addToClusterNodeLabels");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RemoveFromClusterNodeLabelsResponseProto removeFromClusterNodeLabels(RpcController controller,
            YarnServerResourceManagerServiceProtos.RemoveFromClusterNodeLabelsRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RemoveFromClusterNodeLabelsResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "removeFromClusterNodeLabels");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.ReplaceLabelsOnNodeResponseProto replaceLabelsOnNodes(RpcController controller,
            BCYarnServerResourceManagerServiceProtos.BCReplaceLabelsOnNodeRequestProto request) throws ServiceException {
        // Same translation step as for adding labels: the BC replace-labels request is rebuilt
        // into the request type the wrapped service accepts before delegation.
        YarnServerResourceManagerServiceProtos.ReplaceLabelsOnNodeRequestProto oldProto = BCYarnServerResourceManagerServiceProtosTranslator.getNewReplaceLabelsOnNodeRequestProto(request);
        // The name string is the plural replaceLabelsOnNodes, matching this method rather than the
        // singular request and response type names.
        return (YarnServerResourceManagerServiceProtos.ReplaceLabelsOnNodeResponseProto) BCRpcUtils.runMethod(this.service, controller, oldProto, "replaceLabelsOnNodes");
    }
    
    @Override
    public org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos.CheckForDecommissioningNodesResponseProto checkForDecommissioningNodes(
            RpcController controller, YarnServerResourceManagerServiceProtos.CheckForDecommissioningNodesRequestProto request) throws ServiceException {
        // The return type is written fully qualified but is the same
        // YarnServerResourceManagerServiceProtos type used in the cast.
        return (YarnServerResourceManagerServiceProtos.CheckForDecommissioningNodesResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "checkForDecommissioningNodes");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.RefreshClusterMaxPriorityResponseProto refreshClusterMaxPriority(RpcController controller,
            YarnServerResourceManagerServiceProtos.RefreshClusterMaxPriorityRequestProto request) throws ServiceException {
        return (YarnServerResourceManagerServiceProtos.RefreshClusterMaxPriorityResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "refreshClusterMaxPriority");
    }
    
    @Override
    public YarnServerResourceManagerServiceProtos.NodesToAttributesMappingResponseProto mapAttributesToNodes(RpcController controller,
            YarnServerResourceManagerServiceProtos.NodesToAttributesMappingRequestProto request) throws ServiceException {
        // Node-attribute mapping requests pass straight through, unlike the node-label calls
        // above, which need translation first.
        return (YarnServerResourceManagerServiceProtos.NodesToAttributesMappingResponseProto) BCRpcUtils.runMethod(this.service, controller, request, "mapAttributesToNodes");
    }
}
