package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.gateway.core.AuthCheckUtil;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.constant.AuthMode;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.tsf.core.TsfContext;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 签名校验
 *
 */
public class TsfGatewaySignFilter extends AbstractTsfGlobalFilter {
    private final static Log log = LogFactory.getLog(TsfGatewaySignFilter.class);

    /**
     * 身份认证处理优先级
     */
    @Override
    public int getOrder() {
        // -2147483538 is Integer.MIN_VALUE + 110: after the first filter and before the meta
        // filter at MIN_VALUE + 130.
        return -2147483538;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return ((boolean) exchange
                .getAttributeOrDefault("tsf_gateway_filter_chain", true))
            && ((boolean) exchange
            .getAttributeOrDefault("tsf_gateway_route_mode", true));
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        AuthMode authType;
        //获取网关的请求上下文
        GatewayRequestContext requestContext = exchange
            .getAttribute("TsfGatewayRequestContext");
        // The request context has to be set by an earlier filter; without it the request fails
        // with an internal gateway error rather than passing unchecked.
        if (requestContext == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "网关上下文丢失异常");
        }
        //获取分组信息
        Group group = requestContext.getGroup();
        //获取API信息
        GroupApi groupApi = requestContext.getGroupApi();
        if (groupApi == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "网关请求API信息丢失");
        }
        String authMode = group.getAuthMode();
        authType = AuthMode.getMode(authMode);
        // Only SECRET mode triggers the signature check; any other mode continues without it.
        if (authType == AuthMode.SECRET) {
            AuthCheckUtil.signCheck(requestContext);//签名校验
        }

        String realPath = groupApi.getPath();

        Map<String, String> matchedVariables = requestContext.getMatchedVariables();
        if (matchedVariables != null && matchedVariables.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = matchedVariables.entrySet();
            //对路径进行变量替换
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    // Each {name} placeholder is replaced by its URL-encoded value. URLEncoder
                    // writes spaces as '+', which is turned into %20 for a path. Example: key id
                    // and value "a b" turn /user/{id} into /user/a%20b.
                    realPath = realPath.replace("{" + entry.getKey() + "}", URLEncoder
                        .encode(entry.getValue(), "UTF-8").replaceAll("\\+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a standard Java charset, so this 500 response is not expected in
                    // practice.
                    log.error("matchedVariables encode error", e);
                    //编码异常
                    throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                        "URI Parse Error", e);
                }

            }
        }
        //将分组ID放入限流上下文标签
        TsfContext
            .putTag("tsf-gateway-ratelimit-context", group.getGroupId());

        // This is stored even when there are no variables, so after this filter the attribute
        // always holds the API path.
        exchange.getAttributes()
            .put("tsf_gateway_request_api", realPath);//地址替换变量
        return chain.filter(exchange);
    }

}
