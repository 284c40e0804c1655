/*
 * Sets "tsf_gateway_request_proxy" to true for as long as the downstream chain runs, then removes
 * it. The filter runs unless "tsf_gateway_filter_chain" is explicitly false.
 */
package com.tencent.tsf.gateway.scg.filter.route;

import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.lang.invoke.MethodHandles;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 标签路由过滤器
 */
public class TsfGatewayTagRouteFilter extends AbstractTsfGlobalFilter {

    private static final Log logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

    @Override
    public int getOrder() {
        // Sorts right after TsfGatewayRouteChooseFilter (10148).
        return 10149;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        exchange.getAttributes().put("tsf_gateway_request_proxy", Boolean.TRUE);
        // doFinally removes the flag on completion, error or cancellation, so it never outlives
        // this request's chain.
        return chain.filter(exchange).doFinally(signalType -> {
            exchange.getAttributes().remove("tsf_gateway_request_proxy");
        });
    }

}
