package com.tencent.tsf.femas.api;

/*
 * Stand-in for the femas framework's CommonExtensionLayer (femas-api): the framework's part of the
 * invocation hooks that an adaptor's extension layer builds on. A served call is read from its
 * metas and held to its service's rate limiter; a client call that reached an instance is counted
 * by the circuit breakers.
 */

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.ContextConstant;
import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Response;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.governance.circuitbreaker.ICircuitBreakerService;
import com.tencent.tsf.femas.governance.config.FemasPluginContext;
import com.tencent.tsf.femas.governance.plugin.config.ConfigHandlerUtils;
import com.tencent.tsf.femas.governance.plugin.config.enums.ConfigHandlerTypeEnum;
import com.tencent.tsf.femas.governance.ratelimit.FallbackAcquire;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiter;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiterManager;

import java.util.Collections;

public abstract class CommonExtensionLayer implements IExtensionLayer {

    /**
     * An instance that serves calls gets its service's rate-limit rules.
     */
    public void register(ServiceInstance instance) {
        ConfigHandlerUtils.subscribeServiceConfigFromMap(ConfigHandlerTypeEnum.RATE_LIMIT.getType(), instance.getService());
    }

    @Override
    public RpcContext beforeServerInvoke(Request request, AbstractRequestMetaUtils headerUtils) {
        ContextFactory.getContextInstance().getSerializeTagsFromRequestMeta(headerUtils);
        RpcContext rpcContext = new RpcContext();
        ContextConstant constant = ContextFactory.getContextConstantInstance();
        String serviceName = Context.getSystemTag(constant.getServiceName());
        if (serviceName == null) {
            return rpcContext;
        }
        Service service = new Service(Context.getSystemTag(constant.getNamespaceId()), serviceName);
        ConfigHandlerUtils.subscribeServiceConfigFromMap(ConfigHandlerTypeEnum.RATE_LIMIT.getType(), service);
        RateLimiter rateLimiter = RateLimiterManager.getRateLimiter(service);
        if (rateLimiter != null) {
            FallbackAcquire fallbackAcquire = new FallbackAcquire(rateLimiter.acquire(), Collections.emptyList());
            rpcContext.getContextMap().put(Service.class.getName(), service);
            rpcContext.getContextMap().put(FallbackAcquire.class.getName(), fallbackAcquire);
            if (!fallbackAcquire.isAcquire()) {
                rpcContext.setErrorStatus(new ErrorStatus(ErrorStatus.Code.RESOURCE_EXHAUSTED, "Rate limit failed: " + service));
            }
        }
        return rpcContext;
    }

    @Override
    public void afterServerInvoke(Response response, RpcContext rpcContext) {
    }

    /**
     * A call refused before it reached an instance (e.g. by an open breaker) counts for nothing.
     */
    @Override
    public void afterClientInvoke(Request request, Response response, RpcContext rpcContext) {
        if (!request.isDoneChooseInstance()) {
            return;
        }
        long startTime = rpcContext.getTracingContext() == null ? 0 : rpcContext.getTracingContext().getStartTime();
        long duration = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
        for (ICircuitBreakerService circuitBreaker : FemasPluginContext.getCircuitBreakers()) {
            if (response.getError() == null) {
                circuitBreaker.handleSuccessfulServiceRequest(request, duration);
            } else {
                circuitBreaker.handleFailedServiceRequest(request, duration, response.getError());
            }
        }
    }
}
