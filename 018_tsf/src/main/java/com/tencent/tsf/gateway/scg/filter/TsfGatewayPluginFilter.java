/*
 * Takes the request context an earlier filter stored and has AuthCheckUtil run the bound plugins.
 * It merges their payloads in list order and rebuilds the request: query parameters are
 * re-encoded, plugin headers are set and plugin cookies are appended to any existing Cookie
 * header. Response headers go to an exchange attribute, and the chain continues with the new
 * request. Exceptions thrown by plugins propagate out of doFilter.
 */
package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.gateway.core.AuthCheckUtil;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.PluginPayload;
import com.tencent.tsf.gateway.core.util.CookieUtil;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Mono;

/**
 * 执行插件检查: runs the plugins bound to the group and API, and writes what they hand on into the
 * forwarded request (query parameters, headers, cookies) and, through TsfGatewayResponseHeader, the
 * response headers.
 */
public class TsfGatewayPluginFilter extends AbstractTsfGlobalFilter {

    @Override
    public int getOrder() {
        // +120: after the sign filter (+110), before the meta filter (+130).
        return Ordered.HIGHEST_PRECEDENCE + 120;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Both attributes count as true when absent; either one set to false skips all plugins.
        return (boolean) exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true)
                && (boolean) exchange.getAttributeOrDefault("tsf_gateway_route_mode", true);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        GatewayRequestContext requestContext = exchange.getAttribute("TsfGatewayRequestContext");
        if (requestContext == null) {
            // The context is needed by every plugin, so a missing one is an internal error rather
            // than a skipped check.
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "GatewayRequestContext Missed");
        }
        List<PluginPayload> pluginPayloadList = AuthCheckUtil.pluginCheck(requestContext);
        // With no payloads the request goes on untouched, without re-encoding its query.
        if (CollectionUtils.isEmpty(pluginPayloadList)) {
            return chain.filter(exchange);
        }
        ServerHttpRequest request = exchange.getRequest();
        // A copy, so plugin values can replace entries without touching the request's own
        // parameter map.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>(request.getQueryParams());
        Map<String, String> requestHeaders = new HashMap<>();
        StringBuilder cookieBuilder = new StringBuilder();
        // Only the first Cookie header is kept. Plugin cookies are appended to it: "a=1" plus
        // {b=2} gives "a=1; b=2".
        String cookie = request.getHeaders().getFirst(HttpHeaders.COOKIE);
        if (cookie != null) {
            cookieBuilder.append(cookie);
        }
        Map<String, String> responseHeaders = new HashMap<>();
        for (PluginPayload pluginPayload : pluginPayloadList) {
            // A null payload contributes nothing; the plugins after it still apply.
            if (pluginPayload == null) {
                continue;
            }
            if (!CollectionUtils.isEmpty(pluginPayload.getParameterMap())) {
                // A plugin parameter replaces all values of that name; later plugins win.
                pluginPayload.getParameterMap().forEach((name, values) -> queryParams.put(name, Arrays.asList(values)));
            }
            if (!CollectionUtils.isEmpty(pluginPayload.getRequestHeaders())) {
                // For the same header name a later plugin's value overwrites an earlier one.
                requestHeaders.putAll(pluginPayload.getRequestHeaders());
            }
            // buildCookie returns at once for a null cookie map, so no check is needed here.
            CookieUtil.buildCookie(cookieBuilder, pluginPayload.getRequestCookies());
            if (!CollectionUtils.isEmpty(pluginPayload.getResponseHeaders())) {
                // Later plugins overwrite earlier ones for the same response header.
                responseHeaders.putAll(pluginPayload.getResponseHeaders());
            }
        }
        // The query values are decoded, so each is encoded again; the path stays as it came.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(request.getURI()).replaceQuery(null);
        // encodeQueryParam leaves '+' as it is, and a receiver would read it as a space, so it
        // becomes %2B: "a+b" is sent as "a%2Bb". build(true) then takes these values as already
        // encoded, so nothing is encoded twice.
        queryParams.forEach((name, values) -> values.forEach(value -> uriBuilder.queryParam(
                UriUtils.encodeQueryParam(name, StandardCharsets.UTF_8).replace("+", "%2B"),
                UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8).replace("+", "%2B"))));
        ServerHttpRequest newRequest = request.mutate()
                .uri(uriBuilder.build(true).toUri())
                .headers(headers -> {
                    // set replaces any value the client sent under that name with the plugin's.
                    requestHeaders.forEach(headers::set);
                    // When there were no cookies at all, the Cookie header is left alone; an
                    // original cookie with no plugin cookies is written back unchanged.
                    if (cookieBuilder.length() > 0) {
                        headers.set(HttpHeaders.COOKIE, cookieBuilder.toString());
                    }
                })
                .build();
        // The attribute is only created when some plugin gave response headers, so a reader must
        // handle its absence.
        if (!responseHeaders.isEmpty()) {
            // Read by TsfGatewayLastFilter and added to the response.
            exchange.getAttributes().put("TsfGatewayResponseHeader", responseHeaders);
        }
        // Later filters see only the mutated request; the original exchange is left as it was.
        return chain.filter(exchange.mutate().request(newRequest).build());
    }
}
