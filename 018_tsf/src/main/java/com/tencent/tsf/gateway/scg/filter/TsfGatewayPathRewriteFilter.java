package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.model.PathRewrite;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;
import com.tencent.tsf.rewrite.PathRewriteUtil;

import java.util.List;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 网关请求路径重写: the first path rewrite rule that matches rewrites the request path before the
 * group API is looked up; a blocked rule refuses the path.
 */
public class TsfGatewayPathRewriteFilter extends AbstractTsfGlobalFilter {

    @Override
    public int getOrder() {
        // +90 runs before TsfGatewayPreFilter (+100), which looks the API up by the rewritten path.
        return Ordered.HIGHEST_PRECEDENCE + 90;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return (boolean) exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        List<PathRewrite> pathRewrites = GatewayEngine.getEngine().getConsulPathRewriteRepo().getPathRewrites();
        if (CollectionUtils.isEmpty(pathRewrites)) {
            return chain.filter(exchange);
        }
        String path = exchange.getRequest().getURI().getRawPath();
        String newPath = PathRewriteUtil.getNewPath(pathRewrites, path);
        if (path.equals(newPath)) {
            return chain.filter(exchange);
        }
        ServerHttpRequest request = exchange.getRequest().mutate().path(newPath).build();
        return chain.filter(exchange.mutate().request(request).build());
    }
}
