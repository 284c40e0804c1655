/*
 * Holds the Brave pieces one local service name needs for Dubbo tracing: the tracer, the
 * current-context handle, an extractor that reads context from server requests, an injector that
 * writes it into client requests, and the server and client samplers. The constructor builds all
 * of them once, from a local endpoint made of the connection.ip and service.port system tags and
 * the given name, with the gRPC propagation format turned off.
 */
package com.tencent.tsf.atom.extensions.dubbo.filter;

import brave.Tracer;
import brave.Tracing;
import brave.propagation.CurrentTraceContext;
import brave.propagation.TraceContext;
import brave.rpc.RpcRequest;
import brave.sampler.SamplerFunction;

import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.adaptor.tsf.governance.tracer.trace.TsfTracing;
import com.tencent.tsf.atom.trace.TracingManager;

import zipkin2.Endpoint;

public class TsfDubboTracer {
    public final Tracer tracer;

    public final CurrentTraceContext currentTraceContext;
    public final TraceContext.Extractor<DubboServerRequest> extractor;

    public final SamplerFunction<RpcRequest> severSampler;
    public final SamplerFunction<RpcRequest> clientSampler;

    public final TraceContext.Injector<DubboClientRequest> injector;

    public TsfDubboTracer(String localServiceName) {
        // The port passes through parsePort, so a missing or malformed service.port tag leaves the
        // endpoint with no port.
        Endpoint localEndpoint = Endpoint.newBuilder()
                .ip(TsfContext.getSystemTag("connection.ip"))
                .port(parsePort(TsfContext.getSystemTag("service.port")))
                .serviceName(localServiceName).build();
        Tracing tracing = TracingManager.getTracing(localEndpoint).tracing();
        TsfTracing tsfTracing = TsfTracing.newBuilder(tracing).grpcPropagationFormatEnabled(false).build();
        tracer = tsfTracing.rpcTracing.tracing().tracer();
        currentTraceContext = tsfTracing.rpcTracing.tracing().currentTraceContext();
        extractor = tsfTracing.propagation.extractor(DubboServerRequest.GETTER);
        injector = tsfTracing.propagation.injector(DubboClientRequest.SETTER);
        severSampler = tsfTracing.rpcTracing.serverSampler();
        clientSampler = tsfTracing.rpcTracing.clientSampler();
    }

    // 端口无效时返回 null，不设置端口
    private static Integer parsePort(String port) {
        if (port == null) {
            return null;
        }
        try {
            // For example, " 8080 " trims to 8080, while "70000" exceeds 65535 and "abc" fails to
            // parse, so both give null.
            int value = Integer.parseInt(port.trim());
            return value >= 0 && value <= 0xffff ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
