package org.apache.hadoop.yarn.factories.impl.pb;

import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.BCProtoBufRpcInvoker;
import org.apache.hadoop.ipc.BCRpcProtobufRequest;
import org.apache.hadoop.ipc.ProtobufRpcEngine;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.security.token.SecretManager;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.yarn.factories.RpcServerFactory;

/**
 * RpcServerFactory that registers the BC protobuf invoker and delegates
 * server creation to RpcServerFactoryPBImpl.
 */
public class BCRpcServerFactoryPBImpl implements RpcServerFactory {

  private static final BCRpcServerFactoryPBImpl SELF =
      new BCRpcServerFactoryPBImpl();
  /**
   * Resolved during class initialization, so obtaining this factory also initializes the delegate
   * before the static block below swaps the protobuf invoker.
   */
  private static final RpcServerFactoryPBImpl DELEGATOR =
      RpcServerFactoryPBImpl.get();

  static {
    // Load ProtobufRpcEngine first so its own registration happens before
    // the one below replaces it.
    ProtobufRpcEngine.getAsyncReturnMessage();

    // Remove standard serialized object invoker registration for Protobufs.
    BCProtoBufRpcInvoker.removeRegistration(RPC.RpcKind.RPC_PROTOCOL_BUFFER);
    // Register BCRpcProtobufRequest with the BC invoker.
    Server.registerProtocolEngine(RPC.RpcKind.RPC_PROTOCOL_BUFFER,
        BCRpcProtobufRequest.class, new BCProtoBufRpcInvoker());
  }

  private BCRpcServerFactoryPBImpl() {
  }

  /**
   * Returns the single shared instance; the first call runs the static block, which replaces the
   * protobuf invoker registration for every Server in the JVM.
   */
  public static RpcServerFactory get() {
    return SELF;
  }

  @Override
  public Server getServer(Class<?> protocol, Object instance, 
      InetSocketAddress addr, Configuration conf, 
      SecretManager<? extends TokenIdentifier> secretManager,
      int numHandlers, String portRangeConfig) {
    // Server construction is left unchanged; only request decoding differs, through the invoker
    // registered above.
    return DELEGATOR.getServer(protocol, instance, addr, conf, secretManager, 
        numHandlers, portRangeConfig);
  }

}
