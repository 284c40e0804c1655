/*
 * Applies configured path rewrite rules before authentication. When the repository holds any
 * rules, the path returned by PathRewriteUtil is stored under "requestURI", which
 * TsfGatewayAuthPreFilter reads in place of the servlet URI. With no rules, nothing is stored and
 * the original URI is used.
 */
package com.tencent.tsf.gateway.zuul1.filter.pre;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.model.PathRewrite;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;
import com.tencent.tsf.rewrite.PathRewriteUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * 网关请求re写链路
 *
 */
public class TsfGatewayPathRewriteFilter extends TsfGatewayZuulFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayPathRewriteFilter.class);

    private static final String BLOCKED = "Y";

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // The offset +90 runs before the auth pre filter at +100, which must find the rewritten
        // path already stored.
        return Ordered.HIGHEST_PRECEDENCE + 90;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return ctx.getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() throws ZuulException {
        List<PathRewrite> pathRewrites = GatewayEngine.getEngine()
                .getConsulPathRewriteRepo().getPathRewrites();

        // Covers both a null list and an empty list of rules.
        if (CollectionUtils.isEmpty(pathRewrites)) {
            return null;
        }

        RequestContext context = RequestContext.getCurrentContext();

        HttpServletRequest servletRequest = context.getRequest();

        // Rewriting starts from the raw servlet request URI, which includes any context path.
        String path = servletRequest.getRequestURI();

        String newPath = PathRewriteUtil.getNewPath(pathRewrites, path);

        // The result is stored even when no rule changed the path.
        context.set("requestURI", newPath);

        return null;
    }
}
