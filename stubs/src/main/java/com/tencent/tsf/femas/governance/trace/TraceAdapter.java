package com.tencent.tsf.femas.governance.trace;

/*
 * Stand-in for the femas framework's TraceAdapter (femas-governance): puts governance attributes on
 * the current OpenTelemetry span (a no-op span when no OpenTelemetry SDK is installed).
 */

import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.context.TracingContext;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.Map;

public class TraceAdapter {

    /**
     * The remote end of a client call, as far as the tracing context knows it.
     */
    public static void setSpanAttribute(RpcContext rpcContext) {
        TracingContext tracingContext = rpcContext.getTracingContext();
        if (tracingContext == null) {
            return;
        }
        Map<String, String> attributes = new HashMap<>();
        attributes.put("remote.service.name", tracingContext.getRemoteServiceName());
        attributes.put("remote.namespace.id", tracingContext.getRemoteNamespaceId());
        setSpanAttribute(attributes);
    }

    public static void setSpanAttribute(Map<String, String> attributes) {
        Span span = Span.current();
        attributes.forEach((key, value) -> {
            if (value != null) {
                span.setAttribute(key, value);
            }
        });
    }

    public static void setRemoteServiceNameInServer(String serviceName) {
        Span.current().setAttribute("remote.service.name", serviceName);
    }
}
