/*
 * Checks and prepares each gateway request before routing. It reads the group, namespace and API
 * that an earlier filter stored in the shared GatewayRequestContext, fills path variables into the
 * API path, and runs the signature check when the group uses secret mode. It then appends
 * forwarding headers and writes values into Zuul's request context for later filters and Ribbon
 * routing: the resolved API, namespace, service and rate-limit key, plus serviceId as
 * namespaceId/serviceName and requestURI. A missing GatewayRequestContext fails the request with
 * an internal error.
 */
package com.tencent.tsf.gateway.zuul1.filter.pre;

import com.netflix.zuul.context.RequestContext;
import com.tencent.tsf.gateway.core.AuthCheckUtil;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.constant.AuthMode;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.util.StringUtils;

/**
 * 安全相关前置过滤器
 */
public class TsfGatewaySecurityPreFilter extends TsfGatewayZuulFilter {

    private final Logger logger =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public TsfGatewaySecurityPreFilter() {

    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // Lower orders run earlier in Zuul. This value is below the Dubbo filter's order, so
        // signature checks and routing keys are set before a Dubbo call is answered.
        return -2147483538;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Runs unless an earlier filter has set the chain flag to false. When the flag is absent,
        // the filter runs.
        return ctx.getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();

        GatewayRequestContext requestContext =
                (GatewayRequestContext) ctx.get("TsfGatewayRequestContext");
        if (requestContext == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "GatewayRequestContext Missed");
        }
        Group group = requestContext.getGroup();
        Namespace namespace = requestContext.getNamespace();
        GroupApi groupApi = requestContext.getGroupApi();

        // Namespace, group and API are read without null checks, so whatever builds the context
        // must set all three.
        String namespaceId = namespace.getNamespaceId();
        String serviceName = groupApi.getServiceName();
        String authMode = group.getAuthMode();
        AuthMode authType = AuthMode.getMode(authMode);

        // 替换 uri 中的动态参数
        String uri = groupApi.getPath();
        Map<String, String> matchedVariables = requestContext.getMatchedVariables();
        if (matchedVariables != null && matchedVariables.size() > 0) {
            // 替换 uri
            for (Map.Entry<String, String> entry : matchedVariables.entrySet()) {
                // Each matched variable replaces its {name} placeholder. For path /users/{id} and
                // variables {id=42}, the URI becomes /users/42. Placeholders with no matching
                // variable stay as written.
                uri = uri.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        logger.debug("[tsf-gateway] group info:{},authType:{}, namespaceId:{}, serviceName:{}, uri:{}", JacksonSerializer.serializer.serialize(group), authType, namespaceId, serviceName, uri);

        // 签名认证
        if (authType == AuthMode.SECRET) {
            // Only a group whose auth mode maps to SECRET is signature-checked here; this filter
            // lets every other mode pass.
            AuthCheckUtil.signCheck(requestContext);
        }

        // 添加附加请求头
        addProxyHeaders(ctx);

        // 本地Ratelimit限流应用标识
        ctx.set("tsf-gateway-ratelimit-context", group.getGroupId());
        // These keys hold the filled-in URI rather than the path template, along with the
        // namespace and service ids, for filters that run later.
        ctx.set("tsf_gateway_request_api", uri);
        ctx.set("tsf_gateway_request_namespace", namespaceId);
        ctx.set("tsf_gateway_request_service", serviceName);

        // 路由服务名
        ctx.set("serviceId", String.format("%s/%s", namespaceId, serviceName));
        ctx.set("requestURI", uri);
        // With serviceId set here, Zuul's PreDecorationFilter does not run, so its retry flag,
        // which the Ribbon route filter reads, is set here to Zuul's default.
        ctx.set("retryable", false);

        return null;
    }

    /**
     * Extends the X-Forwarded headers only when the request already carries a non-empty
     * X-Forwarded-Host and also X-Forwarded-Port or X-Forwarded-Proto. Otherwise it returns
     * without adding any. Each header gets this gateway's own value appended after the incoming
     * list.
     */
    private void addProxyHeaders(RequestContext ctx) {
        HttpServletRequest request = ctx.getRequest();
        String host = toHostHeader(request);
        String port = String.valueOf(request.getServerPort());
        String proto = request.getScheme();
        if (hasHeader(request, "X-Forwarded-Host")) {
            host = request.getHeader("X-Forwarded-Host") + "," + host;
        } else {
            return;
        }
        if (hasHeader(request, "X-Forwarded-Port")) {
            port = request.getHeader("X-Forwarded-Port") + "," + port;
        } else if (hasHeader(request, "X-Forwarded-Proto")) {
            StringBuilder builder = new StringBuilder();
            String[] protoArray =
                    StringUtils.commaDelimitedListToStringArray(request.getHeader("X-Forwarded-Proto"));
            for (String previous : protoArray) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append("https".equals(previous) ? 443 : 80);
            }
            builder.append(",").append(port);
            port = builder.toString();
        } else {
            return;
        }
        // For example, an incoming https on an http connection gives https,http.
        if (hasHeader(request, "X-Forwarded-Proto")) {
            proto = request.getHeader("X-Forwarded-Proto") + "," + proto;
        }
        ctx.addZuulRequestHeader("X-Forwarded-Host", host);
        ctx.addZuulRequestHeader("X-Forwarded-Port", port);
        ctx.addZuulRequestHeader("X-Forwarded-Proto", proto);
    }

    private boolean hasHeader(HttpServletRequest request, String name) {
        return org.apache.commons.lang.StringUtils.isNotEmpty(request.getHeader(name));
    }

    /**
     * Leaves out the port when it is the scheme default, 80 for http or 443 for https. A request
     * on port 8080 gives name:8080.
     */
    private String toHostHeader(HttpServletRequest request) {
        int port = request.getServerPort();
        if ((port == 80 && "http".equals(request.getScheme())) || (port == 443
                && "https".equals(request.getScheme()))) {
            return request.getServerName();
        }
        return request.getServerName() + ":" + port;
    }
}
