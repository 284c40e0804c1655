package com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate;

/*
 * Stand-in for the femas Spring Cloud extension's IFemasHttpRequestWrapperFactory: what an outgoing
 * RestTemplate request is replaced with before it is sent (e.g. the same request to another host).
 */

import org.springframework.http.HttpRequest;

public interface IFemasHttpRequestWrapperFactory {

    HttpRequest getHttpRequestWrapper(HttpRequest httpRequest);
}
