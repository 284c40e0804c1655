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
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.governance.lane.LaneService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FemasFeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        AbstractRequestMetaUtils headerUtils = new AbstractRequestMetaUtils() {
            @Override
            public void preprocess() {
                LaneService.headerPreprocess();
            }

            @Override
            public void setRequestMeta(String name, String value) {
                try {
                    requestTemplate.removeHeader(name);
                    requestTemplate.header(name, URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();
        Request femasRequest = new Request();
        femasRequest.setTargetService(new Service(Context.getSystemTag(ContextFactory.getContextConstantInstance().getNamespaceId()),
                requestTemplate.feignTarget().name()));
        femasRequest.setInterfaceName(requestTemplate.path());
        extensionLayer.clientInit(femasRequest.getTargetService());
        Context.setFemasRpcRequest(femasRequest);
        extensionLayer.beforeClientInvoke(femasRequest, headerUtils);
    }
}
