/*
 * A route filter at order 501 that removes the tsf_gateway_request_proxy flag, which
 * TsfGatewayTagRouteFilter sets at order 9. Route filters ordered between the two see the flag,
 * and those after this one do not. It is skipped when the chain flag is false.
 */
package com.tencent.tsf.gateway.zuul1.filter.route;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

/**
 * 路由过滤器，清理上下文中保留的代理标记
 */
public class TsfGatewayTagClearRouteFilter extends TsfGatewayZuulFilter {


    @Override
    public String filterType() {
        return "route";
    }

    @Override
    public int filterOrder() {
        return 501;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return ctx.getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();

        // 移除代理标记
        ctx.remove("tsf_gateway_request_proxy");

        return null;
    }

}
