/*
 * Runs the plugin checks for a request and merges what the plugins return into the forwarded
 * request. Query parameters, request headers and cookies go onto the Zuul request, and response
 * headers are stored under TsfGatewayResponseHeader for TsfGatewayPostFilter. It needs the
 * GatewayRequestContext stored by TsfGatewayAuthPreFilter, hence its order of +120 after that
 * filter's +100. Plugins are applied in list order, so for a repeated parameter, request header or
 * response header name, the later plugin's value wins.
 */
package com.tencent.tsf.gateway.zuul1.filter.pre;

import com.google.common.collect.Lists;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.util.HTTPRequestUtils;
import com.tencent.tsf.gateway.core.AuthCheckUtil;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.PluginPayload;
import com.tencent.tsf.gateway.core.util.CookieUtil;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 执行插件检查, 将插件返回的参数、header、cookie 写入转发请求
 */
public class TsfGatewayPluginPreFilter extends TsfGatewayZuulFilter {

    //logger
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    // sendForwardFilter 已执行标记
    protected static final String SEND_FORWARD_FILTER_RAN = "sendForwardFilter.ran";

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 120;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return ctx.getBoolean("tsf_gateway_filter_chain", true)
                //已终止转发的请求不再处理
                && ctx.sendZuulResponse();
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();

        GatewayRequestContext requestContext = (GatewayRequestContext) ctx
                .get("TsfGatewayRequestContext");
        HttpServletRequest request = ctx.getRequest();

        if (requestContext == null) {
            // The context is missing when the auth pre filter did not store it; the error filter
            // turns this into a gateway error response.
            throw new TsfGatewayException(
                    TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    new Object[]{"GatewayRequestContext Missed"});
        }


        //插件返回集合
        //执行插件check
        logger.debug("Plugin Check Start Up ");
        // Any exception thrown by a plugin check propagates to the error filter.
        List<PluginPayload> pluginPayloadList = AuthCheckUtil
                .pluginCheck(requestContext);
        // With no payloads, the request is forwarded unchanged.
        if(CollectionUtils.isEmpty(pluginPayloadList)){
            logger.debug("pluginPayloadList is empty");
            return null;
        }
        // Starts from the request's existing query parameters; this may be null, in which case a
        // map is created only if a plugin adds parameters.
        Map<String, List<String>> queryParams = HTTPRequestUtils.getInstance().getQueryParams();
        StringBuilder cookieStringBuilder = new StringBuilder();
        // The client's Cookie header seeds the builder that plugin cookies are then added to.
        String cookie = request.getHeader("Cookie");
        if(!StringUtils.isEmpty(cookie)){
            cookieStringBuilder.append(cookie);
        }
        Map<String,String> responseHeaders = new HashMap<>();
        for(PluginPayload pluginPayload : pluginPayloadList){
            Map<String, String[]> parameterMap = pluginPayload.getParameterMap();
            Map<String, String> headersMap = pluginPayload.getRequestHeaders();
            Map<String, String> responseHeaderMap = pluginPayload.getResponseHeaders();
            Map<String, String> requestCookieMap = pluginPayload.getRequestCookies();
            //添加参数
            if(!CollectionUtils.isEmpty(parameterMap)){
                if(queryParams == null){
                    queryParams = new LinkedHashMap<>();
                }
                for(Map.Entry<String, String[]> paramEntry: parameterMap.entrySet()){
                    // A plugin value replaces every existing value of that name; for example, an
                    // existing a=[1] and a plugin a=[2] give a=[2].
                    queryParams.put(paramEntry.getKey(), Lists.newArrayList(paramEntry.getValue()));
                }
            }
            //添加request header
            if(!CollectionUtils.isEmpty(headersMap)){
                for(Map.Entry<String, String> headerEntry: headersMap.entrySet()){
                    ctx.addZuulRequestHeader(headerEntry.getKey(),headerEntry.getValue());
                }
            }
            //添加新的cookie
            CookieUtil.buildCookie(cookieStringBuilder, requestCookieMap);
            //添加response header
            if(!CollectionUtils.isEmpty(responseHeaderMap)){
                // Later plugins overwrite earlier plugins' response headers of the same name.
                responseHeaders.putAll(responseHeaderMap);
            }

        }

        if(queryParams != null){
            // The merged parameters are written back only when a map exists.
            ctx.setRequestQueryParams(queryParams);
        }

        if (cookieStringBuilder.length() > 0) {
            // The combined string becomes the Cookie header sent upstream.
            ctx.addZuulRequestHeader("Cookie", cookieStringBuilder.toString());
        }

        if(!CollectionUtils.isEmpty(responseHeaders)){
            // The headers are stored only when non-empty; TsfGatewayPostFilter adds them to the
            // response only when a start time is present.
            ctx.set("TsfGatewayResponseHeader", responseHeaders);
        }

        return null;
    }

}
