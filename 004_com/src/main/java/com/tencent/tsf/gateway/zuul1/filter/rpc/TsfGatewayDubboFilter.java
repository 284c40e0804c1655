/*
 * Answers Dubbo-typed APIs from the gateway itself instead of forwarding them over HTTP. When the
 * matched API has rpc type dubbo, it builds the argument string from the request body if the
 * content type is JSON-compatible, or from the query parameters otherwise. It then calls the
 * backing service through the injected AlibabaDubboProxyService generic invoker and writes the
 * wrapped result as the response. Because it turns off Zuul's forwarding, it runs as a pre filter
 * after the security and plugin filters have prepared the request.
 */
package com.tencent.tsf.gateway.zuul1.filter.rpc;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.netflix.zuul.util.HTTPRequestUtils;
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
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StreamUtils;

public class TsfGatewayDubboFilter extends TsfGatewayZuulFilter {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Performs the generic Dubbo call. It is given to the constructor and shared by every request
     * this filter handles.
     */
    private final AlibabaDubboProxyService alibabaDubboProxyService;

    public TsfGatewayDubboFilter(AlibabaDubboProxyService alibabaDubboProxyService) {
        this.alibabaDubboProxyService = alibabaDubboProxyService;
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // One above the plugin filter's order, so signature checks, routing keys and plugins are
        // done before the Dubbo call.
        return -2147483527;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        GatewayRequestContext requestContext =
                (GatewayRequestContext) ctx.get("TsfGatewayRequestContext");
        GroupApi groupApi = requestContext.getGroupApi();
        // The rpc type match ignores case, so DUBBO and Dubbo also qualify. The request context
        // and its API are read without null checks, so they must exist for each request that
        // reaches this filter.
        return ctx.getBoolean("tsf_gateway_filter_chain", true)
                && StringUtils.isNotEmpty(groupApi.getRpcType())
                && groupApi.getRpcType().equalsIgnoreCase("dubbo");
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();

        GatewayRequestContext requestContext =
                (GatewayRequestContext) ctx.get("TsfGatewayRequestContext");
        GroupApi groupApi = requestContext.getGroupApi();

        final HttpServletRequest request = ctx.getRequest();

        MediaType mediaType = null;
        if (StringUtils.isNotEmpty(request.getContentType())) {
            mediaType = MediaType.parseMediaType(request.getContentType());
        }

        String body = null;

        // Spring's MediaType.isCompatibleWith returns false for null, so a request with no
        // Content-Type takes the query-parameter branch.
        if (MediaType.APPLICATION_JSON.isCompatibleWith(mediaType)) {
            InputStream in = null;
            byte[] inByte = null;
                in = (InputStream) ctx.get("requestEntity");
                // A stream that an earlier filter stored under requestEntity is preferred. Only
                // when there is none is the servlet input stream read, which consumes it.
                try {
                    if (in == null) {
                        in = request.getInputStream();
                    }
                    inByte = StreamUtils.copyToByteArray(in);
                } catch (IOException e) {
                    logger.error("Can not get request body", e);
                    throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "Can not get request body");
                }
                // An empty body becomes the empty string, which the parameter check below rejects
                // when the API declares parameter types.
                body = inByte.length > 0 ? new String(inByte, Charset.forName("UTF-8")) : "";
        } else {
            // 参数转 json
            Map<String, List<String>> queryParams = HTTPRequestUtils.getInstance().getQueryParams();
            // The converter turns the multi-value map into the body string. With no query
            // parameters, it gets an empty map rather than null.
            LinkedMultiValueMap<String, String> linkedMultiValueMap = queryParams == null ? new LinkedMultiValueMap<>() : new LinkedMultiValueMap(queryParams);
            body = HttpParamConverter.toMap(() -> linkedMultiValueMap);
        }
        rpcInvokeResponse(groupApi, ctx, body);
        return null;
    }

    private void rpcInvokeResponse(GroupApi groupApi, RequestContext ctx, String body) {
        Object result = null;
        DubboRpcClientConfig.DubboParamExtInfo rpcExtObj = (DubboRpcClientConfig.DubboParamExtInfo) groupApi.getRpcExtObj();
        // 需要参数
        if (StringUtils.isNoneBlank(rpcExtObj.getParameterTypes())) {
            if (StringUtils.isBlank(body)){
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST,
                        "Dubbo must have body param, please enter the JSON format in the body!");
            }
        }
        result = alibabaDubboProxyService.genericInvoker(body, groupApi);
        // A null result is replaced by a fixed message, so the success wrapper always carries a
        // value.
        if (!Objects.nonNull(result)) {
            result = "dubbo has not return value!";
        }
        // result结果包装一下
        Object success = RpcResultWrap.success(RpcInvokeResultEnum.SUCCESS.getCode(),
                RpcInvokeResultEnum.SUCCESS.getMsg(), JsonUtils.removeClass(result));
        result(ctx, success);
    }

    /**
     * Content length is the UTF-8 byte count, not the character count, so a body with multi-byte
     * characters is sized correctly. Setting sendZuulResponse to false keeps Zuul's route filters
     * from forwarding the request. Clearing throwable means error handling that checks it sees no
     * earlier error.
     */
    private void result(final RequestContext ctx, final Object result) {
        ctx.setResponseBody(JsonUtils.toJson(result));
        try {
            ctx.getResponse().setContentLength(ctx.getResponseBody().getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
            logger.error("[TsfGatewayDubboFilter] Error on resolving error information.", e);
        }
        ctx.getResponse().setContentType(ContentType.APPLICATION_JSON.toString());
        ctx.getResponse().setCharacterEncoding("UTF-8");
        ctx.setSendZuulResponse(false);
        ctx.set("throwable", null);
    }
}
