package com.tencent.tsf.femas.extension.springcloud.common.instrumentation.ribbon;

/*
 * Stand-in for the femas Spring Cloud extension's Ribbon request customizer: has the extension
 * layer write the context of the current thread into the headers (values URL-encoded) of a request
 * a Ribbon client sends through Apache HttpClient, such as a Zuul route's. The instance is already
 * chosen (target: the URI's host); a customizer does not see how the call ends.
 */

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.FemasClientCalls;

import org.apache.http.client.methods.RequestBuilder;
import org.springframework.cloud.netflix.ribbon.support.RibbonRequestCustomizer;

public class FemasRibbonRequestCustomizer implements RibbonRequestCustomizer<RequestBuilder> {

    @Override
    public boolean accepts(Class builderClass) {
        return builderClass == RequestBuilder.class;
    }

    @Override
    public void customize(RequestBuilder builder) {
        AbstractRequestMetaUtils headerUtils = FemasClientCalls.headerWriter((name, value) -> {
            builder.removeHeaders(name);
            builder.addHeader(name, value);
        });
        Request femasRequest = FemasClientCalls.request(builder.getUri().getHost(), builder.getUri().getPath());
        ExtensionManager.getExtensionLayer().beforeClientInvoke(femasRequest, headerUtils);
    }
}
