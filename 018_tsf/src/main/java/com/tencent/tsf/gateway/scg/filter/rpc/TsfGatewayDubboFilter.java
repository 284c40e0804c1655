/*
 * Answers gateway requests whose matched API is a Dubbo RPC endpoint. It reads the request
 * parameters from a JSON body, a URL-encoded form or the query string, and reduces them to one
 * string. It then calls the proxy service's generic invoker and writes the wrapped result back as
 * a JSON response. shouldFilter checks the request context attribute before doFilter uses it, and
 * doFilter picks the reader by content type. No path here calls chain.filter, so the response
 * written by this filter ends the request.
 */
package com.tencent.tsf.gateway.scg.filter.rpc;

import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.rpc.RpcInvokeResultEnum;
import com.tencent.tsf.gateway.core.rpc.RpcResultWrap;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.AlibabaDubboProxyService;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.DubboRpcClientConfig;
import com.tencent.tsf.gateway.core.util.HttpParamConverter;
import com.tencent.tsf.gateway.core.util.JsonUtils;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * RPC Dubbo
 */
public class TsfGatewayDubboFilter extends AbstractTsfGlobalFilter {
    private static final Log logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Default codecs used to build the ServerRequest, so that bodyToMono(String) and formData()
     * can decode the incoming body.
     */
    private final List<HttpMessageReader<?>> messageReaders = HandlerStrategies.withDefaults().messageReaders();
    private final AlibabaDubboProxyService alibabaDubboProxyService;

    public TsfGatewayDubboFilter(final AlibabaDubboProxyService alibabaDubboProxyService) {
        this.alibabaDubboProxyService = alibabaDubboProxyService;
    }

    @Override
    public int getOrder() {
        // Equals Integer.MIN_VALUE + 121: after the plugin filter (+120), so the plugins bound to a
        // Dubbo API run too, as this filter ends the chain.
        return -2147483527;
    }

    @Override
    public boolean shouldFilter(final ServerWebExchange exchange, final GatewayFilterChain chain) {
        // A missing context or API throws instead of returning false, so a request that reaches
        // this order without them fails as an internal error rather than being skipped.
        GatewayRequestContext requestContext = exchange.getAttribute("TsfGatewayRequestContext");
        if (requestContext == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "网关上下文丢失异常");
        }

        GroupApi groupApi = requestContext.getGroupApi();
        if (groupApi == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "网关请求API信息丢失");
        }
        // Runs only when the "tsf_gateway_filter_chain" attribute is absent or true and the API's
        // RPC type equals "dubbo" ignoring case: "DUBBO" matches, while null or "" do not.
        return exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true) && StringUtils.isNotEmpty(groupApi.getRpcType()) && groupApi.getRpcType().equalsIgnoreCase("dubbo");
    }

    @Override
    public Mono<Void> doFilter(final ServerWebExchange exchange, final GatewayFilterChain chain) {
        // No null check here because shouldFilter has already thrown if the context or its API was
        // missing.
        GatewayRequestContext requestContext = exchange.getAttribute("TsfGatewayRequestContext");

        GroupApi groupApi = requestContext.getGroupApi();

        ServerHttpRequest request = exchange.getRequest();
        MediaType mediaType = request.getHeaders().getContentType();
        ServerRequest serverRequest = ServerRequest.create(exchange, messageReaders);

        // MediaType.isCompatibleWith returns false for null, so a request without a Content-Type
        // header falls through to the query-string branch.
        if (MediaType.APPLICATION_JSON.isCompatibleWith(mediaType)) {
            // application/json;charset=UTF-8
            return body(groupApi, exchange, serverRequest, chain);
        } else if (MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(mediaType)) {
            // application/x-www-form-urlencoded
            return formData(groupApi, exchange, serverRequest, chain);
        } else {
            return query(groupApi, exchange, serverRequest, chain);
        }
    }

    private Mono<Void> body(final GroupApi groupApi, final ServerWebExchange exchange, final ServerRequest serverRequest, final GatewayFilterChain chain) {
        // An empty body becomes "" so that flatMap still runs and rpcInvokeResponse can reject the
        // request when the API declares parameter types.
        return serverRequest.bodyToMono(String.class)
                .switchIfEmpty(Mono.defer(() -> Mono.just("")))
                .flatMap(body -> rpcInvokeResponse(groupApi, exchange, body));
    }

    private Mono<Void> formData(final GroupApi groupApi, final ServerWebExchange exchange, final ServerRequest serverRequest, final GatewayFilterChain chain) {
        // An absent form becomes an empty map for the same reason as in body, so the invoke step
        // still runs.
        return serverRequest.formData()
                .switchIfEmpty(Mono.defer(() -> Mono.just(new LinkedMultiValueMap<String, String>())))
                .flatMap(map -> {
                    String body = HttpParamConverter.toMap(() -> map);
                    return rpcInvokeResponse(groupApi, exchange, body);
                });
    }

    private Mono<Void> query(final GroupApi groupApi, final ServerWebExchange exchange, final ServerRequest serverRequest, final GatewayFilterChain chain) {
        String body = null;
        try {
            // Runs synchronously while the pipeline is being assembled, so a conversion failure is
            // logged and thrown before any Mono is returned.
            body = HttpParamConverter.ofString(() -> serverRequest.uri().getQuery());
        } catch (Throwable t) {
            logger.error(" Converter httpParam occur error", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "Converter httpParam occur error");
        }
        return rpcInvokeResponse(groupApi, exchange, body);
    }

    private Mono<Void> rpcInvokeResponse(final GroupApi groupApi, final ServerWebExchange exchange, final String body) {
        DubboRpcClientConfig.DubboParamExtInfo rpcExtObj = (DubboRpcClientConfig.DubboParamExtInfo) groupApi.getRpcExtObj();
        // When the API's Dubbo extension declares parameter types, a blank parameter string is a
        // bad request, since the generic call would have no arguments to bind.
        if (rpcExtObj != null && StringUtils.isNoneBlank(rpcExtObj.getParameterTypes()) && StringUtils.isBlank(body)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "Dubbo must have body param, please enter the JSON format in the body!");
        }
        // This is a blocking call made inside the reactive pipeline. Its return value becomes the
        // payload of the response.
        Object result = alibabaDubboProxyService.genericInvoker(body, groupApi);
        // A null return value is replaced by a fixed message, so the wrapped response still
        // carries a data value.
        if (!Objects.nonNull(result)) {
            result = "dubbo has not return value!";
        }
        // Wraps the payload with the SUCCESS code and message after passing it through
        // JsonUtils.removeClass.
        result = RpcResultWrap.success(RpcInvokeResultEnum.SUCCESS.getCode(), RpcInvokeResultEnum.SUCCESS.getMsg(), JsonUtils.removeClass(result));
        return result(exchange, result);
    }

    private Mono<Void> result(final ServerWebExchange exchange, final Object result) {
        // The content type is set before writeWith, because headers can no longer change once the
        // response is committed.
        exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);
        // Writes the whole JSON as a single UTF-8 buffer. requireNonNull throws if
        // JsonUtils.toJson returns null.
        return exchange.getResponse().writeWith(Mono.just(exchange.getResponse()
                .bufferFactory().wrap(Objects.requireNonNull(JsonUtils.toJson(result)).getBytes(StandardCharsets.UTF_8))));
    }
}
