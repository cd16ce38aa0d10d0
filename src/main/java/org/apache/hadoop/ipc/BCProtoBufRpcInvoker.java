/*
 * Serves protobuf RPC calls, sending those whose request header carries field 4 among its unknown
 * fields to the inherited invoker and running all others against a translated service. The
 * translated service is built once per registered service class by reflection. A wrapper class
 * gets the registered service, and a generated newReflectiveBlockingService method is then invoked
 * on that wrapper. The result is cached in a concurrent map, and if reflection fails the
 * registered service is cached and used instead. call() resolves the protocol and version, finds
 * the method on the translated service, decodes the parameter with that method's request prototype
 * and invokes it.
 */
package org.apache.hadoop.ipc;

import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.ServiceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.ipc.protobuf.ProtobufRpcEngineProtos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension of ProtoBufRpcInvoker for backward compatibility.
 * It passes through to ProtoBufRpcInvoker if the request header carries
 * an internal version, otherwise it translates the service to the old
 * compatible one and invokes the corresponding procedure call on it.
 */
public class BCProtoBufRpcInvoker
    extends ProtobufRpcEngine.Server.ProtoBufRpcInvoker {
  private static final Logger LOG =
      LoggerFactory.getLogger(BCProtoBufRpcInvoker.class);
  private static final String PROTO_GEN_PACKAGE_NAME =
      "org.apache.hadoop.yarn.proto.";
  private static final String PB_IMPL_PACKAGE_NAME =
      "org.apache.hadoop.yarn.api.impl.pb.service.";
  private static final String PROTO_GEN_CLASS_SUFFIX = "BCService";
  private static final String PB_IMPL_CLASS_SUFFIX = "BCPBServiceImpl";
  /** Field number of the internal version a current client adds to its request header. */
  private static final int INTERNAL_VERSION_FIELD_NUMBER = 4;

  /**
   * Keyed by the registered service's class name; entries are never removed, so each class is
   * translated at most once per invoker.
   */
  private Map<String, BlockingService> cachedMap =
      new ConcurrentHashMap<String, BlockingService>();

  /**
   * Looks up the exact name and version pair; on a miss it throws RpcNoSuchProtocolException if no
   * version of the protocol is registered, otherwise VersionMismatch carrying the highest
   * registered version.
   */
  private static RPC.Server.ProtoClassProtoImpl getProtocolImpl(RPC.Server server,
      String protoName, long clientVersion) throws RpcServerException {
    RPC.Server.ProtoNameVer pv = new RPC.Server.ProtoNameVer(protoName, clientVersion);
    RPC.Server.ProtoClassProtoImpl impl =
        server.getProtocolImplMap(RPC.RpcKind.RPC_PROTOCOL_BUFFER).get(pv);
    if (impl == null) { // no match for Protocol AND Version
      RPC.Server.VerProtocolImpl highest = server.getHighestSupportedProtocol(
          RPC.RpcKind.RPC_PROTOCOL_BUFFER, protoName);
      if (highest == null) {
        throw new RpcNoSuchProtocolException("Unknown protocol: " + protoName);
      }
      throw new RPC.VersionMismatch(protoName, clientVersion,
          highest.version);
    }
    return impl;
  }

  @Override
  public Writable call(RPC.Server serverInput, String connectionProtocolName,
      Writable writableRequest, long receiveTime) throws Exception {
    ProtobufRpcEngine.Server server = (ProtobufRpcEngine.Server)serverInput;
    ProtobufRpcEngine.RpcProtobufRequest request =
        (ProtobufRpcEngine.RpcProtobufRequest) writableRequest;
    ProtobufRpcEngineProtos.RequestHeaderProto rpcRequest = request.getRequestHeader();
    // Field 4 is read from the unknown fields, so it is only seen when the parsed header type does
    // not declare it; when present, the inherited invoker handles the call unchanged.
    if (rpcRequest.getUnknownFields().hasField(INTERNAL_VERSION_FIELD_NUMBER)) {
      return super.call(server, connectionProtocolName, writableRequest,
          receiveTime);
    }
    String methodName = rpcRequest.getMethodName();
    String declaringClassProtoName =
        rpcRequest.getDeclaringClassProtocolName();
    long clientVersion = rpcRequest.getClientProtocolVersion();
    if (server.verbose) {
      LOG.info("Call: connectionProtocolName={}, method={}",
          connectionProtocolName,
          methodName);
    }
    RPC.Server.ProtoClassProtoImpl protocolImpl =
        getProtocolImpl(server, declaringClassProtoName, clientVersion);

    BlockingService service = (BlockingService) protocolImpl.protocolImpl;
    BlockingService bcService = getOldService(service);
    // The method is found on the translated service, so a name that exists only on the registered
    // service is reported as unknown.
    Descriptors.MethodDescriptor methodDescriptor = bcService.getDescriptorForType()
        .findMethodByName(methodName);
    if (methodDescriptor == null) {
      String msg = "Unknown method " + methodName + " called on "
          + connectionProtocolName + " protocol.";
      LOG.warn(msg);
      throw new RpcNoSuchMethodException(msg);
    }
    Message prototype = bcService.getRequestPrototype(methodDescriptor);
    // The parameter is decoded with the translated service's request type, not the registered one.
    Message param = request.getValue(prototype);

    Message result;
    try {
      server.rpcDetailedMetrics.init(protocolImpl.protocolClass);

      ProtobufRpcEngine.Server.currentCallInfo.set(
          new ProtobufRpcEngine.Server.CallInfo(server, methodName));

      Server.getCurCall().get().setDetailedMetricsName(methodName);
      result = bcService.callBlockingMethod(methodDescriptor, null, param);
      // Check if this needs to be a deferred response,
      // by checking the ThreadLocal callback being set
      if (ProtobufRpcEngine.Server.currentCallback.get() != null) {
        Server.Call call = ProtobufRpcEngine.Server.getCurCall().get();
        call.deferResponse();
        // Reset so the next call handled on this thread is not taken as deferred too.
        ProtobufRpcEngine.Server.currentCallback.set(null);
        return null;
      }
    } catch (ServiceException e) {
      // Rethrows the implementation's own exception instead of the protobuf wrapper.
      throw (Exception) e.getCause();
    } finally {
      // Cleared even when the call throws, so a later call on the same handler thread never sees
      // this call's info.
      ProtobufRpcEngine.Server.currentCallInfo.set(null);
    }
    return RpcWritable.wrap(result);
  }

  /** Drops the invoker registered for this kind, so another can be registered for it. */
  public static void removeRegistration(RPC.RpcKind rpcKind) {
    // Only clears the map entry; the server must register a new invoker for the kind before calls
    // of it can be served.
    Server.rpcKindMap.remove(rpcKind);
  }

  private BlockingService getOldService(BlockingService newService) {
    String newServiceName = newService.getClass().getName();
    BlockingService oldService = cachedMap.get(newServiceName);
    if (oldService != null) {
      return oldService;
    }
    // Second lookup under the class lock so two threads missing the cache at once build the
    // translation only once.
    synchronized (BCProtoBufRpcInvoker.class) {
      oldService = cachedMap.get(newServiceName);
      if (oldService != null) {
        return oldService;
      }
      LOG.info("Start to get old class of Blocking Service [{}].", newServiceName);
      try {
        String bcPbServiceImplName = getBCPbServiceImplClassName(newServiceName);
        Class pbServiceImplClass = Class.forName(bcPbServiceImplName);
        Constructor constructor = pbServiceImplClass
            .getConstructor(BlockingService.class);
        constructor.setAccessible(true);
        Object service = constructor.newInstance(newService);

        String bcProtocolClassName = getBCProtocolClassName(newServiceName);
        Class bcProtocolClass = Class.forName(bcProtocolClassName);
        // The wrapper's first declared interface is taken as the parameter type of
        // newReflectiveBlockingService.
        Class pbProtocol = service.getClass().getInterfaces()[0];
        Method method = bcProtocolClass.getMethod("newReflectiveBlockingService",
            pbProtocol);
        method.setAccessible(true);
        oldService = (BlockingService) method.invoke(null, service);
      } catch (Exception e) {
        LOG.info("Translate old service error: ", e);
        // Any reflective failure falls back to the registered service, so such calls run on it
        // directly.
        oldService = newService;
      }
      LOG.info("Get old class of Blocking Service [{}] is [{}].", newServiceName,
          oldService.getClass().getName());
      cachedMap.putIfAbsent(newServiceName, oldService);
      return oldService;
    }
  }

  private String getProtocolClassName(String newServiceName) {
    // For "x.Proto$ProtoService$2" the part after the last dot is "Proto$ProtoService$2", and
    // cutting at the first "$" leaves "Proto".
    String className = StringUtils.substringAfterLast(newServiceName, ".");
    className = StringUtils.substringBefore(className, "$");
    return className;
  }

  private String getBCPbServiceImplClassName(String newServiceName) {
    String className = getProtocolClassName(newServiceName);
    // For "Proto" this gives "org.apache.hadoop.yarn.api.impl.pb.service.ProtoBCPBServiceImpl".
    return PB_IMPL_PACKAGE_NAME + className + PB_IMPL_CLASS_SUFFIX;
  }

  private String getBCProtocolClassName(String newServiceName) {
    String className = getProtocolClassName(newServiceName);
    // For "Proto" this gives "org.apache.hadoop.yarn.proto.BCProto$ProtoBCService", a nested class
    // of BCProto.
    return PROTO_GEN_PACKAGE_NAME + "BC" + className + "$"
        + className + PROTO_GEN_CLASS_SUFFIX;
  }
}
