package com.tencent.tsf.atom.trace;

import brave.Tracing;

import com.tencent.tsf.atom.trace.sender.TsfTracingSender;

import zipkin2.Endpoint;
import zipkin2.reporter.AsyncReporter;

/**
 * A Brave tracing for one local endpoint: spans carry the endpoint's service name, ip and port,
 * and finished spans are written by TsfTracingSender to the trace log.
 */
public class AtomTracing {

    private final Tracing tracing;

    public AtomTracing(Endpoint endpoint) {
        Tracing.Builder builder = Tracing.newBuilder()
                .localServiceName(endpoint.serviceName())
                .spanReporter(AsyncReporter.create(TsfTracingSender.create()));
        if (endpoint.ipv4() != null || endpoint.ipv6() != null) {
            builder.localIp(endpoint.ipv4() != null ? endpoint.ipv4() : endpoint.ipv6());
        }
        if (endpoint.port() != null) {
            builder.localPort(endpoint.port());
        }
        tracing = builder.build();
    }

    public Tracing tracing() {
        return tracing;
    }
}
