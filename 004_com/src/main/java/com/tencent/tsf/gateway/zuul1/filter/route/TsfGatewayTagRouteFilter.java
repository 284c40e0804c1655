/*
 * A route filter at order 9 that marks the request as proxied by setting tsf_gateway_request_proxy
 * to true in Zuul's request context. TsfGatewayTagClearRouteFilter removes the mark at order 501,
 * so only route filters ordered in between can read it.
 */
package com.tencent.tsf.gateway.zuul1.filter.route;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

/**
 * 路由过滤器，保留代理标记
 */
public class TsfGatewayTagRouteFilter extends TsfGatewayZuulFilter {


    @Override
    public String filterType() {
        return "route";
    }

    @Override
    public int filterOrder() {
        return 9;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return ctx.getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();

        // 保留代理标记
        ctx.set("tsf_gateway_request_proxy", true);

        return null;
    }

}
