package com.tencent.tsf.femas.extension.springcloud.common.instrumentation.feign;

/*
 * Stand-in for the femas Spring Cloud extension's Feign interceptor: writes the context of the
 * current thread into the headers of each request (values URL-encoded, which also keeps Feign from
 * reading the JSON braces as template expressions).
 */

import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FemasFeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        AbstractRequestMetaUtils headerUtils = new AbstractRequestMetaUtils() {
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
        headerUtils.preprocess();
        headerUtils.setRequestMetas(ContextFactory.getContextInstance().getRequestMetaSerializeTags());
    }
}
