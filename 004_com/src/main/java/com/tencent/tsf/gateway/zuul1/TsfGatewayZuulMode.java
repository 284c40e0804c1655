/*
 * Reports the gateway mode as "zuul" and reads per-request routing values from Zuul's thread-bound
 * RequestContext. When the request carries no value, it falls back to TSF context values.
 */
package com.tencent.tsf.gateway.zuul1;

import com.netflix.zuul.context.RequestContext;

import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.gateway.TsfGatewayMode;
import org.springframework.util.StringUtils;

public class TsfGatewayZuulMode implements TsfGatewayMode {

    @Override
    public String gatewayMode() {
        return "zuul";
    }

    @Override
    public boolean isGatewayMode() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // The cast assumes any stored value is a Boolean; a key that was never set reads as null
        // and means the request was not proxied.
        Boolean isProxy = (Boolean) ctx.get("tsf_gateway_request_proxy");
        if (isProxy == null) {
            return false;
        }
        return isProxy;
    }

    @Override
    public String getDownstreamServiceName() {
        RequestContext ctx = RequestContext.getCurrentContext();
        Object serviceName = ctx.get("tsf_gateway_request_service");
        // StringUtils.isEmpty treats both null and "" as empty, so only a non-empty context value
        // overrides the TSF default.
        return StringUtils.isEmpty(serviceName) ? TsfContextCore.getDownstreamServiceName() : String.valueOf(serviceName);
    }

    @Override
    public String getDownstreamNamespaceId() {
        RequestContext ctx = RequestContext.getCurrentContext();
        Object namespaceId = ctx.get("tsf_gateway_request_namespace");
        return StringUtils.isEmpty(namespaceId) ? TsfContext.getNamespaceId() : String.valueOf(namespaceId);
    }
}
