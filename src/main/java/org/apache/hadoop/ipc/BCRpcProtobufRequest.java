package org.apache.hadoop.ipc;

/**
 * Inherited from ProtobufRpcEngine.RpcProtobufRequest.
 */
public class BCRpcProtobufRequest extends ProtobufRpcEngine.RpcProtobufRequest {
}
