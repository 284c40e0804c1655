/*
 * Wraps an incoming invocation and its attachments: GETTER lets Brave's extractor read trace
 * fields by key, while method and service report the called method and interface.
 */
package com.tencent.tsf.atom.extensions.dubbo.filter;

import brave.propagation.Propagation;
import brave.rpc.RpcServerRequest;

import com.alibaba.dubbo.rpc.Invocation;

import java.util.Map;

/**
 * An incoming Dubbo call as Brave sees it. The trace context is read from the attachments the
 * consumer sent.
 */
public class DubboServerRequest extends RpcServerRequest {
    public static final Propagation.Getter<DubboServerRequest, String> GETTER =
            (request, key) -> request.propagationField(key);

    private final Invocation invocation;
    private final Map<String, String> attachments;

    public DubboServerRequest(Invocation invocation, Map<String, String> attachments) {
        this.invocation = invocation;
        this.attachments = attachments;
    }

    @Override
    public Object unwrap() {
        return invocation;
    }

    @Override
    public String method() {
        return invocation.getMethodName();
    }

    @Override
    public String service() {
        // Null when the invocation has no invoker; otherwise the interface's fully qualified name.
        return invocation.getInvoker() == null ? null : invocation.getInvoker().getInterface().getName();
    }

    @Override
    protected String propagationField(String keyName) {
        // A key the consumer did not send reads as null.
        return attachments.get(keyName);
    }
}
