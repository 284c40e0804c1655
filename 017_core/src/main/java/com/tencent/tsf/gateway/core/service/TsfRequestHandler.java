/*
 * Dispatches a gateway request to one of the registered handlers and provides shared helpers for
 * plugin lookup and trace tagging. handleRequest checks the request's URI and method, then handle
 * walks the shared static handlers list in registration order and runs doInvoke on the first
 * handler whose shouldFilter accepts the request's unit proxy info. Implementations join the list
 * through addHandler, which the handlers here call from their constructors, so a handler must be
 * constructed before requests arrive or it is never chosen. setMonitorTag copies gateway
 * identifiers into the current tracing context, and getPluginDetails merges group and API plugins
 * into one ordered list.
 */
package com.tencent.tsf.gateway.core.service;

import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.gateway.core.model.PluginDetail;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginInstanceInfo;
import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 请求处理接口
 */
public interface TsfRequestHandler<T extends TsfGatewayRequest> {
    Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Interface fields are implicitly static, so this single list is shared by every
     * implementation; entries keep registration order, and a handler added twice appears twice.
     */
    static List<TsfRequestHandler> handlers = new ArrayList<>();

    /**
     * The default rejects every request, so an implementation that does not override it is never
     * picked by handle.
     */
    default boolean shouldFilter(TsfUnitProxyInfo tsfUnitProxyInfo) {
        return false;
    }

    /**
     * The default returns null, which handleRequest turns into a GatewayRequestContext Missed
     * error.
     */
    default GatewayRequestContext doInvoke(T gatewayRequest) {
        return null;
    }

    /**
     * The first match wins: the loop breaks after the first accepting handler, so when two
     * handlers accept the same unit info the earlier registered one handles it. It returns null
     * when none accept, for example when no handler has been constructed yet. Handlers are taken
     * from the shared list, not from this instance.
     */
    default GatewayRequestContext handle(T gatewayRequest) {
        GatewayRequestContext gatewayRequestContext = null;
        TsfUnitProxyInfo tsfUnitProxyInfo = gatewayRequest.getTsfUnitProxyInfo();
        for (TsfRequestHandler tsfRequestHandler : handlers) {
            if (tsfRequestHandler.shouldFilter(tsfUnitProxyInfo)) {
                gatewayRequestContext = tsfRequestHandler.doInvoke(gatewayRequest);
                break;
            }
        }
        return gatewayRequestContext;
    }

    /**
     * Rejects a null request, a null URI or an empty method before dispatch, and turns a null
     * dispatch result into an internal error, so callers get either a non-null context or an
     * exception.
     */
    default GatewayRequestContext handleRequest(T gatewayRequest) {
        if (gatewayRequest == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    "GatewayRequest Missed");
        }
        URI uri = gatewayRequest.getUri();
        if (uri == null || StringUtils.isEmpty(gatewayRequest.getMethod())) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    "GatewayRequest Param Error");
        }
        logger.debug("TsfRequestHandler handleRequest start, path is : {}", uri.getPath());
        GatewayRequestContext gatewayRequestContext = this.handle(gatewayRequest);
        if (gatewayRequestContext == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    "GatewayRequestContext Missed");
        }
        logger.debug("TsfRequestHandler handleRequest finished");
        return gatewayRequestContext;
    }

    /**
     * Returns null, not an empty list, when neither the group nor the API has plugin info. When
     * both exist the two lists are concatenated and distinct removes entries equal under
     * PluginDetail.equals, so a plugin bound to both appears once. The result is sorted by order
     * ascending with null orders last; for example group [A(2)] and API [A(2), B(1)] give [B, A]
     * when the two A entries are equal.
     */
    default List<PluginDetail> getPluginDetails(GatewayEngine engine, String groupId, String apiId) {
        List<PluginDetail> pluginDetails = null;

        // 获取已连接实例的插件信息
        PluginInstanceInfo groupPluginInfo = engine.getConsulPluginInstanceRepo().getGroupPluginInfo(groupId);
        PluginInstanceInfo apiPluginInfo = engine.getConsulPluginInstanceRepo().getApiPluginInfo(apiId);

        Stream<PluginDetail> pluginDetailStream = null;
        if (groupPluginInfo != null && apiPluginInfo != null) {
            // 插件去重
            pluginDetailStream = Stream.of(groupPluginInfo.getPluginDetails(), apiPluginInfo.getPluginDetails())
                    .flatMap(Collection::stream);
        } else if (groupPluginInfo != null) {
            pluginDetailStream = groupPluginInfo.getPluginDetails().stream();
        } else if (apiPluginInfo != null) {
            pluginDetailStream = apiPluginInfo.getPluginDetails().stream();
        }
        if (pluginDetailStream != null) {
            // 插件按order排序
            pluginDetails = pluginDetailStream.distinct()
                    .sorted(Comparator.comparing(PluginInfo::getOrder, Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
        }
        return pluginDetails;
    }

    default void addHandler(TsfRequestHandler tsfRequestHandler) {
        handlers.add(tsfRequestHandler);
    }

    /**
     * Tags a request that has no group, API or namespace: the id tags become empty strings, while
     * path and method fall back to the request's own values.
     */
    static void setMonitorTag(TsfGatewayRequest request) {
        setMonitorTag(null, null, null,"","",request);
    }

    /**
     * The request must have a URI, since its path is read before the tracing context is checked.
     * Nothing is tagged when TsfTracingContextHolder returns no context; otherwise the same map
     * goes into both client and server tags, and putAll overwrites any earlier values under these
     * keys. Path and method prefer the GroupApi's values, while missing ids fall back to empty
     * strings.
     */
    static void setMonitorTag(Group group, GroupApi groupApi, Namespace namespace,
                              String unitType, String unitTransferType, TsfGatewayRequest request) {
        String requestPath = request.getUri().getPath();
        String defaultValue = "";
        String requestMethod =request.getMethod();
        TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
        if (tsfTracingContext != null) {
            Map<String, Object> gwTags = new HashMap<String, Object>(12);
            gwTags.put("tsf-ms-type", "MSGW");
            gwTags.put("tsf-unit-type", unitType);
            gwTags.put("tsf-unit-transfer-type", unitTransferType);
            gwTags.put("destination.namespace-id", getNamespaceId(groupApi,namespace,defaultValue));
            gwTags.put("tsf-msgw-group", (group == null ?defaultValue:getDefault(group.getGroupId(),defaultValue)));
            gwTags.put("tsf-msgw-groupApi", (groupApi == null ? defaultValue:getDefault(groupApi.getApiId(),defaultValue)));
            gwTags.put("tsf-msgw-apiPath", (groupApi == null?requestPath:getDefault(groupApi.getPath(),requestPath)));
            gwTags.put("tsf-msgw-apiMethod", (groupApi == null ?requestMethod:getDefault(groupApi.getMethod(),requestMethod)));
            gwTags.put("tsf-msgw-namespaceName", getNamespaceName(groupApi,namespace,defaultValue));
            gwTags.put("tsf-msgw-serviceName", (groupApi == null ?defaultValue:getDefault(groupApi.getServiceName(),defaultValue)));
            gwTags.put("localComponent", "msgw");
            tsfTracingContext.getClientTags().putAll(gwTags);
            tsfTracingContext.getServerTags().putAll(gwTags);
        }
    }

    /**
     * Only null is replaced; an empty value is kept as it is.
     */
    static String getDefault(String value, String defaultValue) {
        return Optional.ofNullable(value).orElse(defaultValue);
    }

    /**
     * An explicit namespace wins over the GroupApi's; unlike getDefault, a null id from the chosen
     * object is returned as is rather than replaced by defaultValue.
     */
    static String getNamespaceId(GroupApi groupApi,Namespace namespace,String defaultValue) {
        String result = defaultValue;
        if (namespace != null) {
            result = namespace.getNamespaceId();
        } else if (groupApi != null) {
            result = groupApi.getNamespaceId();
        }
        return result;
    }

    /**
     * Same precedence as getNamespaceId, applied to the namespace name.
     */
    static String getNamespaceName(GroupApi groupApi,Namespace namespace,String defaultValue) {
        String result = defaultValue;
        if (namespace != null) {
            result = namespace.getNamespaceName();
        } else if (groupApi != null) {
            result = groupApi.getNamespaceName();
        }
        return result;
    }

}
