/*
 * Wraps an outgoing HTTP request so that its host is replaced by the transfer service name held in
 * the current TsfCoreContext, or returns the request untouched when no name is set.
 */
package com.tencent.tsf.unit.interceptor.rest;

import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate.IFemasHttpRequestWrapperFactory;

import java.net.URI;

import org.springframework.http.HttpRequest;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.web.util.UriComponentsBuilder;

public class TsfUnitHttpRequestWrapperFactory implements IFemasHttpRequestWrapperFactory {

    @Override
    public HttpRequest getHttpRequestWrapper(HttpRequest httpRequest) {
        // 获取转发的服务名
        String transferServiceName = TsfCoreContextHolder.get().getTransferServiceName();
        if (StringUtils.isEmpty(transferServiceName)) {
            return httpRequest;
        }
        URI unitRouteUri = UriComponentsBuilder.fromUri(httpRequest.getURI()).host(transferServiceName).build().toUri();
        return new UriModifyHttpRequestWrapper(httpRequest, unitRouteUri);
    }
}
