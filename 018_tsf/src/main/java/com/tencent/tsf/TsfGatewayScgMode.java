/*
 * Keeps each request's exchange in a per-thread slot so the TsfGatewayMode getters can answer for
 * that request: doFilter fills the slot before passing the exchange down the chain and clears it
 * when the chain's Mono ends. The downstream getters prefer exchange attributes and fall back to
 * the TSF context values.
 */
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

    private final ThreadLocal<ServerWebExchange> exchange = new ThreadLocal<>();

    @Override
    public int getOrder() {
        // Lower order values run earlier, so this filter sits 101 steps after the
        // highest-precedence position.
        return Ordered.HIGHEST_PRECEDENCE + 101;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Returning true sends every request through doFilter, so the slot is set for each one.
        return true;
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The getters below read this thread's exchange until the request is done; without one
        // they answer as for no request.
        this.exchange.set(exchange);
        return chain.filter(exchange).doFinally(signal -> {
            // Removing only when the slot still holds this exchange keeps a later request's
            // exchange, stored on the same thread, from being cleared.
            if (this.exchange.get() == exchange) {
                this.exchange.remove();
            }
        });
    }

    public String gatewayMode() {
        return "scg";
    }

    public boolean isGatewayMode() {
        ServerWebExchange exchange = this.exchange.get();
        // A missing request or attribute means the request is not proxied, so the result is false.
        Boolean isProxy = exchange == null ? null : (Boolean) exchange.getAttributes().get("tsf_gateway_request_proxy");
        if (isProxy == null) {
            return false;
        } else {
            return isProxy.booleanValue();
        }
    }

    public String getDownstreamServiceName() {
        ServerWebExchange exchange = this.exchange.get();
        Object serviceName = exchange == null ? null : exchange.getAttribute("TsfContextApiServiceName");
        // isEmpty is true for null or an empty string, so either falls back; any other value
        // becomes text via String.valueOf.
        if (StringUtils.isEmpty(serviceName)) {
            return TsfContextCore.getDownstreamServiceName();
        } else {
            return String.valueOf(serviceName);
        }
    }

    public String getDownstreamNamespaceId() {
        ServerWebExchange exchange = this.exchange.get();
        Object namespaceId = exchange == null ? null : exchange.getAttribute("TsfContextApiNamespaceId");
        if (StringUtils.isEmpty(namespaceId)) {
            return TsfContext.getNamespaceId();
        } else {
            return String.valueOf(namespaceId);
        }
    }
}
