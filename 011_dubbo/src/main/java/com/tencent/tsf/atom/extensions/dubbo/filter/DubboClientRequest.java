package com.tencent.tsf.atom.extensions.dubbo.filter;

import brave.propagation.Propagation;
import brave.rpc.RpcClientRequest;

import com.alibaba.dubbo.rpc.Invocation;

import java.util.Map;

/**
 * An outgoing Dubbo call as Brave sees it. The trace context is injected into the given
 * attachments, which the consumer sends with the call.
 */
public class DubboClientRequest extends RpcClientRequest {
    public static final Propagation.Setter<DubboClientRequest, String> SETTER =
            (request, key, value) -> request.propagationField(key, value);

    private final Invocation invocation;
    private final Map<String, String> attachments;

    public DubboClientRequest(Invocation invocation, Map<String, String> attachments) {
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
        return invocation.getInvoker() == null ? null : invocation.getInvoker().getInterface().getName();
    }

    @Override
    protected void propagationField(String keyName, String value) {
        attachments.put(keyName, value);
    }
}
