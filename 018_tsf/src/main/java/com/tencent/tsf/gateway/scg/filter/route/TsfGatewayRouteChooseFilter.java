/*
 * For requests flagged as an external API proxy, this filter points the gateway request URL at the
 * external host held in the request context's GroupApi. doFilter reads the
 * "TsfGatewayRequestContext" attribute and checks it, its GroupApi and the host, throwing a
 * gateway error if any is missing. generateExternalURI takes the current request URL and replaces
 * its scheme, host, port and path, keeping the rest. The result overwrites
 * GATEWAY_REQUEST_URL_ATTR before the chain continues.
 */
package com.tencent.tsf.gateway.scg.filter.route;

import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIBuilder;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * TSF HTTP 路由选择过滤器
 */
public class TsfGatewayRouteChooseFilter extends AbstractTsfGlobalFilter {

    private static final Log logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());


    @Override
    public int getOrder() {
        // Sorts just before TsfGatewayTagRouteFilter (10149), so the URL is rewritten before that
        // filter runs.
        return 10148;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // A missing attribute counts as false, so only exchanges that explicitly set the flag are
        // rewritten.
        return exchange.getAttributeOrDefault("tsf_gateway_external_api_proxy", false);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        GatewayRequestContext requestContext = exchange.getAttribute("TsfGatewayRequestContext");
        if (requestContext == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, new Object[]{"网关上下文丢失异常"});
        }

        GroupApi groupApi = requestContext.getGroupApi();
        if (groupApi == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, new Object[]{"网关GroupApi信息丢失异常"});
        }

        String host = groupApi.getHost();
        if (StringUtils.isEmpty(host)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, new Object[]{"外部服务Host"});
        }

        // proxy 之后实际请求地址
        String realPath = exchange.getAttribute("tsf_gateway_request_api");

        // 生成 URL
        URI originUri = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
        URI realUri = generateExternalURI(originUri, host, realPath);

        // Later routing filters take the target from this attribute, so without this overwrite the
        // request would keep its original destination.
        exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, realUri);

        return chain.filter(exchange);
    }

    private URI generateExternalURI(URI uri, String host, String realPath) {
        try {
            // 1. 构建 uribuilder
            URIBuilder uribuilder = new URIBuilder(uri);

            // 2. 解析 host
            HttpHost httpHost = HttpHost.create(host);

            // 3. 替换 path、scheme、host、port
            uribuilder.setPath(realPath);
            uribuilder.setScheme(httpHost.getSchemeName());
            uribuilder.setHost(httpHost.getHostName());
            // If the host string has no port, HttpHost reports -1, which leaves the URI without an
            // explicit port. If it has no scheme, HttpHost defaults to http.
            uribuilder.setPort(httpHost.getPort());

            return uribuilder.build();
        } catch (Throwable t) {
            logger.error("external host is malformed", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_INVALID, new Object[]{"外部服务Host"});
        }
    }
}
