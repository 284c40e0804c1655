package com.tencent.tsf.gateway.core.plugin;

import brave.Span;
import brave.Tracing;
import brave.Tracer;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The tracing that the Zuul gateway hands to some plugins. It is kept out of the plugins' own
 * fields and methods, so that the plugins also load where brave is absent (SCG mode).
 */
class GatewayPluginTracing {

    private final Tracing tracing;

    private GatewayPluginTracing(Tracing tracing) {
        this.tracing = tracing;
    }

    static GatewayPluginTracing of(Tracing tracing) {
        return tracing == null ? null : new GatewayPluginTracing(tracing);
    }

    /**
     * Puts the tags on the request's current span, if there is one.
     */
    void tagCurrentSpan(Map<String, String> tags) {
        Span span = tracing.tracer().currentSpan();
        if (span != null) {
            tags.forEach(span::tag);
        }
    }

    /**
     * Runs a call to an outside service in a client span of that name.
     */
    <T> T inClientSpan(String name, Callable<T> call) throws Exception {
        Span span = tracing.tracer().nextSpan().name(name).kind(Span.Kind.CLIENT).start();
        try (Tracer.SpanInScope ignored = tracing.tracer().withSpanInScope(span)) {
            return call.call();
        } catch (Exception e) {
            span.error(e);
            throw e;
        } finally {
            span.finish();
        }
    }
}
