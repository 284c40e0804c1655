/*
 * Sends external-API proxy requests to a fixed host. For requests flagged as external API proxy,
 * it takes the host configured on the matched API, parses it as a URL and sets it as Zuul's route
 * host. A missing request context or API is an internal error, an empty host is a
 * missing-parameter error, and a host that cannot be parsed is an invalid-parameter error.
 */
package com.tencent.tsf.gateway.zuul1.filter.route;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

import java.lang.invoke.MethodHandles;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 外部API代理路由前置过滤器，用于外部服务的请求转发
 */
public class TsfGatewayRouteChooseFilter extends TsfGatewayZuulFilter {

    private final Logger logger =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return 6;
    }

    /**
     * should be external api proxy request
     */
    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // The flag defaults to false, so only requests that an earlier filter marked as external
        // proxy reach run.
        return ctx.getBoolean("tsf_gateway_external_api_proxy", Boolean.FALSE);
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();

        GatewayRequestContext requestContext =
                (GatewayRequestContext) ctx.get("TsfGatewayRequestContext");

        if (requestContext == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "网关上下文丢失异常");
        }

        GroupApi groupApi = requestContext.getGroupApi();
        if (groupApi == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "网关GroupApi信息丢失异常");
        }

        String host = groupApi.getHost();

        if(StringUtils.isEmpty(host)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "外部服务Host");
        }

        try {
            URL hostURL = new URL(host);
            ctx.setRouteHost(hostURL);
        } catch (Throwable e) {
            logger.error("external host is malformed", e);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_INVALID,"外部服务Host");
        }

        return null;
    }
}
