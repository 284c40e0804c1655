/*
 * Before each outgoing Feign call, builds a request that names the target service from the Feign
 * target URL and passes it to the shared context's preprocessing step. getOrder places this
 * interceptor among the others by a fixed constant.
 */
package com.tencent.tsf.instrumentation.feign;

import com.tencent.tsf.consts.TsfInterceptorOrderConst;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.core.Ordered;

public class TsfUnitFeignRequestInterceptor implements RequestInterceptor, Ordered {
    /**
     * Taken once from the factory in the constructor and reused for every request.
     */
    private volatile Context commonContext;

    public TsfUnitFeignRequestInterceptor(){
        commonContext = ContextFactory.getContextInstance();
    }

    @Override
    public int getOrder() {
        return TsfInterceptorOrderConst.ORDER_FEIGN_UNIT;
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        commonContext.requestPreprocess(getFemasRequest(requestTemplate));
    }

    private Request getFemasRequest(RequestTemplate requestTemplate){
        String httpServiceName = requestTemplate.feignTarget().url();
        // the target url has the form "http://<serviceName>"; drop the scheme prefix
        String serviceName =
                httpServiceName.substring("http://".length(), httpServiceName.length());
        // Only the target service name is filled in here.
        Request request = new Request();
        Service targetService = new Service();
        targetService.setName(serviceName);
        request.setTargetService(targetService);
        return request;
    }
}
