/*
 * Passes per-request governance data downstream: a stored rate-limit context becomes a TsfContext
 * tag, and the API's configured timeout becomes the x-mg-timeout request header. It runs at +130,
 * after the auth pre filter at +100, because it reads the GatewayRequestContext stored there. It
 * runs only while forwarding is still enabled.
 */
package com.tencent.tsf.gateway.zuul1.filter.pre;

import com.netflix.zuul.context.RequestContext;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.TsfContext;

/**
 * put metadata into zuul headers
 * 流量治理中, 限流规则写入
 */
public class TsfGatewayMetaPreFilter extends TsfGatewayZuulFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayMetaPreFilter.class);

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // The order must stay after TsfGatewayAuthPreFilter, otherwise the request context read
        // below is not yet stored.
        return Ordered.HIGHEST_PRECEDENCE + 130;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return ctx.getBoolean("tsf_gateway_filter_chain", true) && ctx
                .sendZuulResponse();
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        if(ctx.containsKey("tsf-gateway-ratelimit-context")){
            // String.valueOf turns whatever object was stored into the tag text.
            TsfContext
                    .putTag("tsf-gateway-ratelimit-context",String.valueOf(ctx.get("tsf-gateway-ratelimit-context")));
        }

        //api超时
        GatewayRequestContext tsfRequestContext = (GatewayRequestContext)ctx.get("TsfGatewayRequestContext");
        if(null != tsfRequestContext){
            // Clears any earlier x-mg-timeout entry among the Zuul request headers, so only a
            // configured value can remain.
            ctx.addZuulRequestHeader("x-mg-timeout",null);
            GroupApi groupApi = tsfRequestContext.getGroupApi();
            Integer timeout = groupApi.getTimeout();
            if(timeout!=null && timeout > 0){//未配置或非正数时不设置超时
                // For example, a timeout of 3000 sends "3000"; a timeout of 0, a negative value or
                // null leaves the entry cleared.
                ctx.addZuulRequestHeader("x-mg-timeout",timeout.toString());
            }
        }
        return null;
    }
}
