/*
 * For each request, writes the context's serialized tags as headers on a mutated copy of the
 * request, then passes the exchange carrying that copy down the chain. Its order puts it directly
 * before the load balancer filter.
 */
package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.ReactiveLoadBalancerClientFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Client side of the context at the gateway: writes the request's context into the headers of the
 * downstream request (values URL-encoded), before the load balancer picks the instance.
 */
public class FemasGatewayFilter implements GlobalFilter, Ordered {

    @Override
    public int getOrder() {
        // One less than the load balancer filter's order, so the headers are already on the
        // request when the instance is chosen and the request is forwarded.
        return ReactiveLoadBalancerClientFilter.LOAD_BALANCER_CLIENT_FILTER_ORDER - 1;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
        // Only setRequestMeta is overridden. Each call sets, replacing any earlier value, one
        // header on the shared builder.
        AbstractRequestMetaUtils headerUtils = new AbstractRequestMetaUtils() {
            @Override
            public void setRequestMeta(String name, String value) {
                try {
                    // For example, the value "a b/c" is sent as "a+b%2Fc".
                    String encoded = URLEncoder.encode(value, "UTF-8");
                    builder.headers(headers -> headers.set(name, encoded));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported, so this only wraps the checked exception.
                    throw new IllegalStateException(e);
                }
            }
        };
        headerUtils.preprocess();
        headerUtils.setRequestMetas(ContextFactory.getContextInstance().getRequestMetaSerializeTags());
        // The builder's header changes take effect only here, when build() creates the forwarded
        // request.
        return chain.filter(exchange.mutate().request(builder.build()).build());
    }
}
