package com.tencent.tsf.gateway.scg;

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.api.IExtensionLayer;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Base for the gateway's global filters: subclasses pick an order, a condition and the work to do
 * when it holds.
 */
public abstract class AbstractTsfGlobalFilter implements GlobalFilter, Ordered {

    /**
     * Looked up once, when the filter instance is built, and shared by every request it handles.
     */
    protected final IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (shouldFilter(exchange, chain)) {
            return doFilter(exchange, chain);
        }
        // When shouldFilter is false the exchange goes on down the chain untouched.
        return chain.filter(exchange);
    }

    /**
     * Filter order
     */
    @Override
    public abstract int getOrder();

    /**
     * check to filter
     *
     * @param exchange gateway server web exchange
     * @param chain gateway filter chain
     * @return is filter
     */
    public abstract boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain);

    /**
     * do filter
     *
     * @param exchange gateway server web exchange
     * @param chain gateway filter chain
     * @return result
     */
    public abstract Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain);

}
