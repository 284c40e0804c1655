/*
 * Builds the gateway's request model from the incoming servlet request and hands it to
 * handleRequest from TsfRequestHandler for rule lookup and checks. Before deciding whether to run,
 * shouldFilter stamps the context with a trace id, a node id and a start time, so later filters
 * have them even when run is skipped. run prefers the path stored by the rewrite filter and copies
 * parameters, headers, cookies and unit proxy info into the model. It then stores the resulting
 * context and the URI for the plugin, meta, error and post filters. A URI that cannot be parsed
 * becomes a TsfGatewayException with GATEWAY_INTERNAL_ERROR.
 */
package com.tencent.tsf.gateway.zuul1.filter.pre;

import com.netflix.zuul.context.RequestContext;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.constant.ApiType;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.service.TsfRequestHandler;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

/**
 * 网关最前置, 将 request 的特征值拿出来. copy 所有 headers
 */
public class TsfGatewayAuthPreFilter extends TsfGatewayZuulFilter
        implements TsfRequestHandler<TsfGatewayRequest> {

    //logger
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // The offset +100 places it after the path rewrite filter at +90 and before the plugin
        // filter at +120 and the meta filter at +130.
        return Ordered.HIGHEST_PRECEDENCE + 100;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // trace id: 取请求头, 没有则生成
        String traceId = ctx.getRequest().getHeader("x-mg-traceid");
        // A missing or empty header gets a random UUID, so the context always holds a trace id
        // after this point.
        if(StringUtils.isEmpty(traceId)){
            traceId = UUID.randomUUID().toString();
        }
        ctx.set("x-mg-traceid", traceId);

        GatewayEngine engine = GatewayEngine.getEngine();

        // The node id is stored only when a gateway config with a non-empty node id exists.
        if(engine.getGatewayConfig() != null && !StringUtils.isEmpty(engine.getGatewayConfig().getNodeId())){
            ctx.set("x-mg-node",engine.getGatewayConfig().getNodeId());
        }

        // The millisecond start time is what both the post filter and the error filter subtract
        // from to build x-mg-span.
        ctx.set("TsfRequestStartTime",System.currentTimeMillis());

        // The side effects above happen before this check, so they are recorded even when the
        // chain flag turns this filter off.
        return RequestContext.getCurrentContext().getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() {

        RequestContext requestContext = RequestContext.getCurrentContext();
        HttpServletRequest servletRequest = requestContext.getRequest();
        // "requestURI" holds the path written by TsfGatewayPathRewriteFilter when rewrite rules
        // exist; otherwise the servlet URI is used.
        String requestUri = (String) requestContext.get("requestURI");
        if (Strings.isBlank(requestUri)) {
            requestUri = servletRequest.getRequestURI();
        }
        TsfGatewayRequest tsfGatewayRequest = new TsfGatewayRequest();
        tsfGatewayRequest.setMethod(servletRequest.getMethod());

        try {
            // Both steps sit inside the try, so any failure here, such as a URISyntaxException
            // from a path containing a space, is reported as a URL parse error.
            tsfGatewayRequest.setParameterMap(servletRequest.getParameterMap());
            tsfGatewayRequest.setUri(new URI(requestUri));
        } catch (Throwable t) {
            logger.error("[tsf-gateway] url parse error. uri: "
                    + requestUri, t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    new Object[]{"URLParse Error"});
        }
        // The URI is stored only after it has parsed, so the error filter sees a null path for an
        // unparsable URI and skips its monitor tag.
        requestContext.set("TsfGatewayRequestUri", requestUri);
        // copy request headers
        tsfGatewayRequest.setRequestHeaders(copyRequestHeader(requestContext));
        // 设置必要的 Headers
        tsfGatewayRequest.setHeaders(buildTsfGatewayHeaderMap(requestContext));

        // 获取 Cookie
        tsfGatewayRequest.setCookieMap(getCookieMap(servletRequest));

        // 单元化代理信息
        TsfUnitProxyInfo tsfUnitProxyInfo = (TsfUnitProxyInfo) requestContext
                .get("tsf_gateway_unit_proxy_info");
        // This may be null when no earlier step stored unit proxy info.
        tsfGatewayRequest.setTsfUnitProxyInfo(tsfUnitProxyInfo);

        //规则查询
        //校验
        GatewayRequestContext gatewayRequestContext = handleRequest(tsfGatewayRequest);
        gatewayRequestContext.setGatewayRequest(tsfGatewayRequest);
        //判断是否是外部会调用的api
        if(ApiType.EXTERNAL.equals(ApiType.getApiType(gatewayRequestContext.getGroupApi().getApiType()))){
            // This flag tells later steps that the matched API is of the external type.
            requestContext.set("tsf_gateway_external_api_proxy", Boolean.TRUE);
        }
        // TsfGatewayPluginPreFilter and TsfGatewayMetaPreFilter read this context; the plugin
        // filter fails if it is missing.
        requestContext.set("TsfGatewayRequestContext", gatewayRequestContext);
        return null;
    }

    /**
     * 获取 Cookie
     */
    private HashMap<String, String> getCookieMap(HttpServletRequest servletRequest) {
        Cookie[] cookies = servletRequest.getCookies();
        // The servlet API returns null rather than an empty array when the request has no cookies.
        if (cookies == null) {
            return new HashMap<>(0);
        }
        HashMap<String, String> cookieMap = new HashMap<>(cookies.length);
        for (Cookie cookie : cookies) {
            // When a cookie name is repeated, the last value wins.
            cookieMap.put(cookie.getName(), cookie.getValue());
        }

        return cookieMap;
    }

    /**
     * 构建必要的 TSF Header 以便转发和鉴权过程中用到
     *
     * @param requestContext 请求
     * @return Headers
     */
    private Map<String, String> buildTsfGatewayHeaderMap(RequestContext requestContext) {
        HttpServletRequest servletRequest = requestContext.getRequest();
        Map<String, String> headerMap = new LinkedHashMap<>();
        // 这里的 headers 直接从 request 拿
        headerMap.put("x-mg-node", servletRequest
                .getHeader("x-mg-node"));
        headerMap.put("x-mg-nonce", servletRequest
                .getHeader("x-mg-nonce"));
        headerMap.put("x-mg-secretid", servletRequest
                .getHeader("x-mg-secretid"));
        headerMap.put("x-mg-alg", servletRequest
                .getHeader("x-mg-alg"));
        headerMap.put("x-mg-sign", servletRequest
                .getHeader("x-mg-sign"));
        // Falls back to the context id set in shouldFilter, so this value matches the context
        // trace id whether or not the client sent one.
        headerMap.put("x-mg-traceid", StringUtils.isEmpty(
                servletRequest.getHeader("x-mg-traceid")) ?
                String.valueOf(requestContext.get("x-mg-traceid")) :
                servletRequest.getHeader("x-mg-traceid"));
        return headerMap;
    }

    /**
     * 获取原始 request headers
     */
    private Map<String, String> copyRequestHeader(RequestContext requestContext) {
        HttpServletRequest request = requestContext.getRequest();
        Map<String, String> headerMap = new LinkedHashMap<>();
        // Only the first value of a multi-valued header is kept, and names are lowercased, so
        // names that differ only by case collapse with the last one winning.
        for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames
                .hasMoreElements();) {
            String headerName = headerNames.nextElement();
            String headerValue = request.getHeader(headerName);
            headerMap.put(headerName.toLowerCase(), headerValue);
        }

        return headerMap;
    }

}
