package com.tencent.tsf.atom.adaptor.tsf.governance.tracer.trace;

import brave.Tracing;
import brave.propagation.Propagation;
import brave.rpc.RpcTracing;

/**
 * The RPC tracing of a Brave tracing, and the propagation that carries its trace context with a
 * call: the tracing's own (B3) propagation. The gRPC binary format is not available here.
 */
public class TsfTracing {

    public final RpcTracing rpcTracing;

    public final Propagation<String> propagation;

    TsfTracing(Builder builder) {
        rpcTracing = RpcTracing.create(builder.tracing);
        propagation = rpcTracing.propagation();
    }

    public static Builder newBuilder(Tracing tracing) {
        return new Builder(tracing);
    }

    public static class Builder {
        final Tracing tracing;

        Builder(Tracing tracing) {
            this.tracing = tracing;
        }

        public Builder grpcPropagationFormatEnabled(boolean grpcPropagationFormatEnabled) {
            if (grpcPropagationFormatEnabled) {
                throw new UnsupportedOperationException("gRPC propagation format is not available");
            }
            return this;
        }

        public TsfTracing build() {
            return new TsfTracing(this);
        }
    }
}
