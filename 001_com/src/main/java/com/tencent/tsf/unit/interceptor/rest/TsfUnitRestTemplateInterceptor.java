/*
 * RestTemplate interceptor that replaces each outgoing request with the wrapper returned by the
 * injected factory. It then passes that wrapper, with the body unchanged, on down the execution
 * chain.
 */
package com.tencent.tsf.unit.interceptor.rest;

import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate.IFemasHttpRequestWrapperFactory;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 单元改造 RestTemplate
 */
public class TsfUnitRestTemplateInterceptor implements ClientHttpRequestInterceptor, Ordered {
    private IFemasHttpRequestWrapperFactory httpRequestWrapperFactory;

    public TsfUnitRestTemplateInterceptor(IFemasHttpRequestWrapperFactory httpRequestWrapperFactory) {
        this.httpRequestWrapperFactory = httpRequestWrapperFactory;
    }

    @Override
    public int getOrder() {
        // Order value 10. Among Ordered interceptors, lower values sort earlier.
        return 10;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // The factory must be non-null at this point. The response comes straight from the rest of
        // the chain without being altered here.
        return execution.execute(httpRequestWrapperFactory.getHttpRequestWrapper(request), body);
    }
}
