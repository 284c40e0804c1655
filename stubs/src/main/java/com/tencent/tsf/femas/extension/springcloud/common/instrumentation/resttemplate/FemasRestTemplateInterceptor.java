package com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate;

/*
 * Stand-in for the femas Spring Cloud extension's RestTemplate interceptor: writes the context of
 * the current thread into the headers of each request (values URL-encoded).
 */

import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class FemasRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        AbstractRequestMetaUtils headerUtils = new AbstractRequestMetaUtils() {
            @Override
            public void setRequestMeta(String name, String value) {
                try {
                    request.getHeaders().set(name, URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        headerUtils.preprocess();
        headerUtils.setRequestMetas(ContextFactory.getContextInstance().getRequestMetaSerializeTags());
        return execution.execute(request, body);
    }
}
