package com.tencent.tsf;

import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.gateway.TsfGatewayMode;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class TsfGatewayScgMode extends AbstractTsfGlobalFilter implements TsfGatewayMode {

    private ServerWebExchange exchange;

    @Override
    public int getOrder() {
        // Filters with a lower order value run before this one, so any attribute they set on the
        // exchange is visible here.
        return Ordered.HIGHEST_PRECEDENCE + 101;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return true;
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The getters below read this stored exchange, so doFilter must have run before they are
        // called.
        this.exchange = exchange;
        return chain.filter(exchange);
    }

    public String gatewayMode() {
        return "scg";
    }

    public boolean isGatewayMode() {
        // A missing attribute means the request is not proxied, so the result is false.
        Boolean isProxy = (Boolean) exchange.getAttributes().get("tsf_gateway_request_proxy");
        if (isProxy == null) {
            return false;
        } else {
            return isProxy.booleanValue();
        }
    }

    public String getDownstreamServiceName() {
        Object serviceName = exchange.getAttribute("TsfContextApiServiceName");
        // Null or "" falls back to the value from TsfContextCore.
        if (StringUtils.isEmpty(serviceName)) {
            return TsfContextCore.getDownstreamServiceName();
        } else {
            return String.valueOf(serviceName);
        }
    }

    public String getDownstreamNamespaceId() {
        Object namespaceId = exchange.getAttribute("TsfContextApiNamespaceId");
        // Null or "" falls back to the namespace id held by TsfContext.
        if (StringUtils.isEmpty(namespaceId)) {
            return TsfContext.getNamespaceId();
        } else {
            return String.valueOf(namespaceId);
        }
    }
}
