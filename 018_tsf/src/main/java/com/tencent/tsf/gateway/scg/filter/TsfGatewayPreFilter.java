package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.constant.ApiType;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.service.TsfRequestHandler;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 网关请求上下文: builds the gateway request from the exchange, finds its group, API and namespace
 * through the request handlers, and stores them for the later filters: TsfGatewayRequestContext,
 * the API's service and namespace (TsfContextApiServiceName, TsfContextApiNamespaceId) and, for an
 * external API, tsf_gateway_external_api_proxy.
 */
public class TsfGatewayPreFilter extends AbstractTsfGlobalFilter implements TsfRequestHandler<TsfGatewayRequest> {

    @Override
    public int getOrder() {
        // +100: after the path rewrite (+90) and the unit filter, before the sign filter (+110).
        return Ordered.HIGHEST_PRECEDENCE + 100;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return (boolean) exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        TsfGatewayRequest gatewayRequest = new TsfGatewayRequest();
        gatewayRequest.setMethod(request.getMethodValue());
        gatewayRequest.setUri(request.getURI());
        Map<String, String[]> parameterMap = new LinkedHashMap<>();
        request.getQueryParams().forEach((name, values) -> parameterMap.put(name, values.toArray(new String[0])));
        gatewayRequest.setParameterMap(parameterMap);
        gatewayRequest.setRequestHeaders(copyRequestHeader(request.getHeaders()));
        gatewayRequest.setHeaders(buildTsfGatewayHeaderMap(exchange));
        Map<String, String> cookieMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<HttpCookie>> cookies : request.getCookies().entrySet()) {
            // For repeated cookie names the last value wins.
            cookies.getValue().forEach(cookie -> cookieMap.put(cookie.getName(), cookie.getValue()));
        }
        gatewayRequest.setCookieMap(cookieMap);
        gatewayRequest.setTsfUnitProxyInfo(exchange.getAttribute("tsf_gateway_unit_proxy_info"));

        GatewayRequestContext gatewayRequestContext = handleRequest(gatewayRequest);
        gatewayRequestContext.setGatewayRequest(gatewayRequest);
        GroupApi groupApi = gatewayRequestContext.getGroupApi();
        Map<String, Object> attributes = exchange.getAttributes();
        if (ApiType.EXTERNAL.equals(ApiType.getApiType(groupApi.getApiType()))) {
            attributes.put("tsf_gateway_external_api_proxy", Boolean.TRUE);
        }
        attributes.put("TsfGatewayRequestContext", gatewayRequestContext);
        // The exchange attributes take no null values, so absent names are left out.
        if (groupApi.getServiceName() != null) {
            attributes.put("TsfContextApiServiceName", groupApi.getServiceName());
        }
        if (gatewayRequestContext.getNamespace() != null && gatewayRequestContext.getNamespace().getNamespaceId() != null) {
            attributes.put("TsfContextApiNamespaceId", gatewayRequestContext.getNamespace().getNamespaceId());
        }
        return chain.filter(exchange);
    }

    /**
     * The x-mg-* headers the checks read; the trace id falls back to the one the first filter made.
     */
    private Map<String, String> buildTsfGatewayHeaderMap(ServerWebExchange exchange) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        Map<String, String> headerMap = new LinkedHashMap<>();
        headerMap.put("x-mg-node", headers.getFirst("x-mg-node"));
        headerMap.put("x-mg-nonce", headers.getFirst("x-mg-nonce"));
        headerMap.put("x-mg-secretid", headers.getFirst("x-mg-secretid"));
        headerMap.put("x-mg-alg", headers.getFirst("x-mg-alg"));
        headerMap.put("x-mg-sign", headers.getFirst("x-mg-sign"));
        String traceId = headers.getFirst("x-mg-traceid");
        headerMap.put("x-mg-traceid", StringUtils.isEmpty(traceId) ? exchange.getAttribute("x-mg-traceid") : traceId);
        return headerMap;
    }

    /**
     * All request headers by lower-case name, each with its first value.
     */
    private Map<String, String> copyRequestHeader(HttpHeaders headers) {
        Map<String, String> headerMap = new LinkedHashMap<>();
        headers.forEach((name, values) -> headerMap.put(name.toLowerCase(), values.isEmpty() ? null : values.get(0)));
        return headerMap;
    }
}
