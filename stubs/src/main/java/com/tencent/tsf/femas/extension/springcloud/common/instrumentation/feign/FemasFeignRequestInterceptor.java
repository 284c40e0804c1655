package com.tencent.tsf.femas.extension.springcloud.common.instrumentation.feign;

/*
 * Stand-in for the femas Spring Cloud extension's Feign interceptor: starts each call's femas
 * request (target: the Feign client's name) for the instance choice that follows, and has the
 * extension layer write the context of the current thread into the headers (values URL-encoded,
 * which also keeps Feign from reading the JSON braces as template expressions). A request
 * interceptor does not see how the call ends.
 */

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.api.IExtensionLayer;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.FemasClientCalls;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class FemasFeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        AbstractRequestMetaUtils headerUtils = FemasClientCalls.headerWriter((name, value) -> {
            requestTemplate.removeHeader(name);
            requestTemplate.header(name, value);
        });
        IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();
        Request femasRequest = FemasClientCalls.request(requestTemplate.feignTarget().name(), requestTemplate.path());
        extensionLayer.clientInit(femasRequest.getTargetService());
        Context.setFemasRpcRequest(femasRequest);
        extensionLayer.beforeClientInvoke(femasRequest, headerUtils);
    }
}
