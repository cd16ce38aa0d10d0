/*
 * Defines an RPC service with two operations, use and release, whose messages are the shared cache
 * resource request and response protos, and provides server adapters and client stubs for it on
 * top of the protobuf Service API. Server code implements Interface or BlockingInterface and wraps
 * it with newReflectiveService or newReflectiveBlockingService. Clients get a Stub or BlockingStub
 * from an RpcChannel or BlockingRpcChannel. Every path picks the operation by its method's index
 * in the service descriptor, 0 for use and 1 for release. That descriptor comes from the file
 * descriptor built once in the static initializer at the bottom.
 */
package org.apache.hadoop.yarn.proto;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.RpcUtil;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

/**
 * Holds the file-level descriptor and the service types; the private constructor keeps it from
 * being instantiated.
 */
public final class ClientSCMProtocol {

    private ClientSCMProtocol() {

    }

    public static void registerAllExtensions(ExtensionRegistry registry) {

    }

    /**
     * Asynchronous service base: subclasses implement use and release, and the final callMethod
     * routes generic calls to them by method index. Results are delivered through the RpcCallback
     * rather than returned.
     */
    public static abstract class ClientSCMProtocolService implements Service {
        protected ClientSCMProtocolService() {

        }

        /**
         * Callback-style contract shared by server implementations and Stub; newReflectiveService
         * adapts an implementation of it into a Service.
         */
        public interface Interface {

            public abstract void use(RpcController controller, YarnServiceProtos.UseSharedCacheResourceRequestProto request,
            RpcCallback<YarnServiceProtos.UseSharedCacheResourceResponseProto> done);
            public abstract void release(RpcController controller, YarnServiceProtos.ReleaseSharedCacheResourceRequestProto request,
            RpcCallback<YarnServiceProtos.ReleaseSharedCacheResourceResponseProto> done);
        }

        /**
         * Wraps impl in an anonymous subclass whose use and release forward every argument
         * unchanged, so callMethod's index dispatch reaches impl without impl having to extend
         * this class.
         */
        public static Service newReflectiveService(final Interface impl) {
            return new ClientSCMProtocolService() {

                @Override
                public void use(RpcController controller, YarnServiceProtos.UseSharedCacheResourceRequestProto request,
                                RpcCallback<YarnServiceProtos.UseSharedCacheResourceResponseProto> done) {
                    impl.use(controller, request, done);
                }

                @Override
                public void release(RpcController controller, YarnServiceProtos.ReleaseSharedCacheResourceRequestProto request,
                                    RpcCallback<YarnServiceProtos.ReleaseSharedCacheResourceResponseProto> done) {
                    impl.release(controller, request, done);
                }
            };
        }

        /**
         * Builds a BlockingService around impl: callBlockingMethod returns the response directly
         * instead of through a callback, and its prototype methods mirror the ones on this class.
         */
        public static BlockingService newReflectiveBlockingService(final BlockingInterface impl) {
            return new BlockingService() {

                @Override
                public final Descriptors.ServiceDescriptor getDescriptorForType() {
                    return getDescriptor();
                }

                @Override
                public final Message callBlockingMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                                        Message request) throws ServiceException {
                    // Descriptors are compared by identity, so a method from any other service
                    // descriptor, even one with the same shape, is rejected before its index is
                    // trusted.
                    if (method.getService() != getDescriptor()) {
                        throw new IllegalArgumentException(
                                "Service.callBlockingMethod() given method descriptor for wrong service type.");
                    }
                    // Index 0 is use and 1 is release, matching the method order in the service
                    // descriptor; the cast throws ClassCastException if the request is not the
                    // matching proto type.
                    switch (method.getIndex()) {
                        case 0:
                            return impl.use(controller, (YarnServiceProtos.UseSharedCacheResourceRequestProto)request);
                        case 1:
                            return impl.release(controller, (YarnServiceProtos.ReleaseSharedCacheResourceRequestProto)request);
                        default:
                            // Reachable only if the service descriptor lists a method beyond the
                            // two handled here.
                            throw new AssertionError("Can't get here.");
                    }
                }

                @Override
                public final com.google.protobuf.Message getRequestPrototype(Descriptors.MethodDescriptor method) {
                    if (method.getService() != getDescriptor()) {
                        throw new IllegalArgumentException(
                                "Service.getRequestPrototype() given method descriptor for wrong service type.");
                    }
                    // Returns an empty instance of the request type for the index, which lets the
                    // server side parse incoming bytes into the right message class.
                    switch (method.getIndex()) {
                        case 0:
                            return YarnServiceProtos.UseSharedCacheResourceRequestProto.getDefaultInstance();
                        case 1:
                            return YarnServiceProtos.ReleaseSharedCacheResourceRequestProto.getDefaultInstance();
                        default:
                            throw new AssertionError("Can't get here.");
                    }
                }

                public final com.google.protobuf.Message getResponsePrototype(
                        Descriptors.MethodDescriptor method) {
                    if (method.getService() != getDescriptor()) {
                        throw new IllegalArgumentException(
                                "Service.getResponsePrototype() given method descriptor for wrong service type.");
                    }
                    switch (method.getIndex()) {
                        case 0:
                            return YarnServiceProtos.UseSharedCacheResourceResponseProto.getDefaultInstance();
                        case 1:
                            return YarnServiceProtos.ReleaseSharedCacheResourceResponseProto.getDefaultInstance();
                        default:
                            throw new AssertionError("Can't get here.");
                    }
                }
            };
        }

        /**
         * Implemented by Stub to send the call over a channel, or by the anonymous class from
         * newReflectiveService to forward it to an Interface.
         */
        public abstract void use(RpcController controller, YarnServiceProtos.UseSharedCacheResourceRequestProto request,
        RpcCallback<YarnServiceProtos.UseSharedCacheResourceResponseProto> done);
        public abstract void release(RpcController controller, YarnServiceProtos.ReleaseSharedCacheResourceRequestProto request,
        RpcCallback<YarnServiceProtos.ReleaseSharedCacheResourceResponseProto> done);

        /**
         * Always the first service in this file's descriptor; the method indices used throughout
         * are positions within it.
         */
        public static final Descriptors.ServiceDescriptor getDescriptor() {
            return ClientSCMProtocol.getDescriptor().getServices().get(0);
        }

        @Override
        public final Descriptors.ServiceDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        @Override
        public final void callMethod(Descriptors.MethodDescriptor method, RpcController controller,
                                     com.google.protobuf.Message request, RpcCallback<com.google.protobuf.Message> done) {
            if (method.getService() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "Service.callMethod() given method descriptor for wrong service type.");
            }
            // specializeCallback adapts the Message-typed done callback into the typed callback
            // that the abstract method expects.
            switch (method.getIndex()) {
                case 0:
                    this.use(controller, (YarnServiceProtos.UseSharedCacheResourceRequestProto)request,
                            RpcUtil.<YarnServiceProtos.UseSharedCacheResourceResponseProto>specializeCallback(done));
                    return;
                case 1:
                    this.release(controller, (YarnServiceProtos.ReleaseSharedCacheResourceRequestProto)request,
                            RpcUtil.<YarnServiceProtos.ReleaseSharedCacheResourceResponseProto>specializeCallback(done));
                    return;
                default:
                    throw new AssertionError("Can't get here.");
            }
        }

        @Override
        public final com.google.protobuf.Message getRequestPrototype(Descriptors.MethodDescriptor method) {
            if (method.getService() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "Service.getRequestPrototype() given method descriptor for wrong service type.");
            }
            switch (method.getIndex()) {
                case 0:
                    return YarnServiceProtos.UseSharedCacheResourceRequestProto.getDefaultInstance();
                case 1:
                    return YarnServiceProtos.ReleaseSharedCacheResourceRequestProto.getDefaultInstance();
                default:
                    throw new AssertionError("Can't get here.");
            }
        }

        @Override
        public final Message getResponsePrototype(Descriptors.MethodDescriptor method) {
            if (method.getService() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "Service.getResponsePrototype() given method descriptor for wrong service type.");
            }
            switch (method.getIndex()) {
                case 0:
                    return YarnServiceProtos.UseSharedCacheResourceResponseProto.getDefaultInstance();
                case 1:
                    return YarnServiceProtos.ReleaseSharedCacheResourceResponseProto.getDefaultInstance();
                default:
                    throw new AssertionError("Can't get here.");
            }
        }

        /**
         * Creates an asynchronous client bound to channel; each call hands off to the channel and
         * the response arrives through done.
         */
        public static Stub newStub(RpcChannel channel) {
            return new Stub(channel);
        }

        /**
         * Client side of the asynchronous service: each method looks up its method descriptor by
         * the same index the server dispatches on and passes the call to the channel.
         */
        public static final class Stub extends ClientSCMProtocolService implements Interface {

            private Stub(RpcChannel channel) {
                this.channel = channel;
            }

            private final RpcChannel channel;

            public RpcChannel getChannel() {
                return channel;
            }

            @Override
            public void use(RpcController controller, YarnServiceProtos.UseSharedCacheResourceRequestProto request,
                            RpcCallback<YarnServiceProtos.UseSharedCacheResourceResponseProto> done) {
                // The default response instance tells the channel which message type to parse the
                // reply into, and generalizeCallback wraps done so the channel can deliver a plain
                // Message that reaches done as the typed response.
                channel.callMethod(getDescriptor().getMethods().get(0), controller, request, YarnServiceProtos.UseSharedCacheResourceResponseProto
                        .getDefaultInstance(), RpcUtil.generalizeCallback(done, YarnServiceProtos.UseSharedCacheResourceResponseProto.class,
                        YarnServiceProtos.UseSharedCacheResourceResponseProto.getDefaultInstance()));
            }

            @Override
            public void release(RpcController controller, YarnServiceProtos.ReleaseSharedCacheResourceRequestProto request,
                                RpcCallback<YarnServiceProtos.ReleaseSharedCacheResourceResponseProto> done) {
                // Same as use but with index 1 and the release message types; the index must stay
                // aligned with the server-side switch.
                channel.callMethod(getDescriptor().getMethods().get(1), controller, request, YarnServiceProtos.ReleaseSharedCacheResourceResponseProto
                        .getDefaultInstance(), RpcUtil.generalizeCallback(done, YarnServiceProtos.ReleaseSharedCacheResourceResponseProto.class,
                        YarnServiceProtos.ReleaseSharedCacheResourceResponseProto.getDefaultInstance()));
            }
        }

        /**
         * Creates a synchronous client whose calls block until the channel returns a response or
         * throws ServiceException.
         */
        public static BlockingInterface newBlockingStub(BlockingRpcChannel channel) {
            return new BlockingStub(channel);
        }

        /**
         * Synchronous counterpart of Interface, implemented by BlockingStub on the client and
         * wrapped by newReflectiveBlockingService on the server.
         */
        public interface BlockingInterface {

            public YarnServiceProtos.UseSharedCacheResourceResponseProto use(RpcController controller, YarnServiceProtos.UseSharedCacheResourceRequestProto
                                                    request) throws ServiceException;

            public YarnServiceProtos.ReleaseSharedCacheResourceResponseProto release(RpcController controller, YarnServiceProtos.ReleaseSharedCacheResourceRequestProto
                                                                     request) throws ServiceException;
        }

        private static final class BlockingStub implements BlockingInterface {

            @Override
            public YarnServiceProtos.UseSharedCacheResourceResponseProto use(RpcController controller,
                                                                             YarnServiceProtos.UseSharedCacheResourceRequestProto request) throws ServiceException {
                // The channel builds the reply from the given prototype, so this cast holds when
                // the channel honors that prototype.
                return (YarnServiceProtos.UseSharedCacheResourceResponseProto) channel.callBlockingMethod(getDescriptor().getMethods().get(0), controller,
                                request, YarnServiceProtos.UseSharedCacheResourceResponseProto.getDefaultInstance());
            }

            @Override
            public YarnServiceProtos.ReleaseSharedCacheResourceResponseProto release(RpcController controller,
                                                                                     YarnServiceProtos.ReleaseSharedCacheResourceRequestProto request) throws ServiceException {
                return (YarnServiceProtos.ReleaseSharedCacheResourceResponseProto) channel.callBlockingMethod(getDescriptor().getMethods().get(1), controller,
                        request, YarnServiceProtos.ReleaseSharedCacheResourceResponseProto.getDefaultInstance());
            }

            private BlockingStub(BlockingRpcChannel channel) {
                this.channel = channel;
            }

            private final BlockingRpcChannel channel;
        }

    }

    /**
     * Non-null once the class is initialized, because the static initializer sets descriptor
     * before any static method can run.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {

        return descriptor;
    }

    /**
     * Written only by the assigner in the static initializer.
     */
    private static Descriptors.FileDescriptor descriptor;
    static {
        // Serialized descriptor for this file, kept as escaped string data and parsed during class
        // initialization.
        String[] descriptorData = {
                "\n\031client_SCM_protocol.proto\022\013hadoop.yarn\032" +
                        "\031yarn_service_protos.proto2\372\001\n\030ClientSCMPr" +
                        "otocolService\022h\n\003use\022/.hadoop.yarn.UseSh" +
                        "aredCacheResourceRequestProto\0320.hadoop.ya" +
                        "rn.UseSharedCacheResourceResponseProto\022t" +
                        "\n\007release\0223.hadoop.yarn.ReleaseSharedCach" +
                        "eResourceRequestProto\0324.hadoop.yarn.Rele" +
                        "aseSharedCacheResourceResponseProtoB7\n\034or" +
                        "g.apache.hadoop.yarn.protoB\021ClientSCMProt" +
                        "ocol\210\001\001\240\001\001"
        };
        // Receives the built descriptor and stores it; returning null means no extension registry
        // needs to be applied to it.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Parses descriptorData against the YarnServiceProtos file descriptor, whose message types
        // the service uses, and then calls the assigner; a failure here surfaces as an error
        // initializing this class.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                YarnServiceProtos.getDescriptor(),
                        }, assigner);
    }
}
