package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Server side of the context at the gateway: reads the context an upstream service sent in the
 * request headers and keeps a copy in the exchange (TSF_RPC_INFO_MAP), from which
 * TsfGatewayFirstFilter restores it on the thread that runs the gateway filters.
 */
public class FemasGovernanceWebFilter implements WebFilter, Ordered {

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 10;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        Context context = ContextFactory.getContextInstance();
        context.reset();
        context.getSerializeTagsFromRequestMeta(new AbstractRequestMetaUtils() {
            @Override
            public String getRequestMeta(String name) {
                return headers.getFirst(name);
            }

            @Override
            public Map<String, String> getPrefixRequestMetas(String prefix) {
                Map<String, String> metas = new HashMap<>();
                headers.forEach((name, values) -> {
                    if (name.regionMatches(true, 0, prefix, 0, prefix.length()) && !values.isEmpty()) {
                        metas.put(name, values.get(0));
                    }
                });
                return metas;
            }
        });
        exchange.getAttributes().put("TSF_RPC_INFO_MAP", context.getCopyRpcContext());
        context.reset();
        return chain.filter(exchange);
    }
}
