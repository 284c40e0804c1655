/*
 * Handles requests that carry no unit routing by resolving them against configured API groups. The
 * first path segment names the group, and the rest of the path is matched to a GroupApi first by
 * exact lookup and then by wildcard lookup. Disabled APIs are refused, and the namespace comes
 * from the repository or from the API's own id and name. After monitor tags are set, the group,
 * API, namespace, trace id, matched path variables and plugin list are packed into a
 * GatewayRequestContext.
 */
package com.tencent.tsf.gateway.core.service;

import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.constant.CommonStatus;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.GroupApiMatchResult;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.gateway.core.model.PluginDetail;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 标准请求处理
 */
public class TsfStandardRequestHandler<T extends TsfGatewayRequest> implements TsfRequestHandler<T>{
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Each new instance adds one more entry to the shared list; handle stops at the first
     * accepting entry.
     */
    public TsfStandardRequestHandler() {
        this.addHandler(this);
    }

    /**
     * Both tag values mark the request as not unit-routed.
     */
    private static final String UNIT_TYPE = "non-unit";
    private static final String UNIT_TRANSFER_TYPE = "non-unit";

    @Override
    public boolean shouldFilter(TsfUnitProxyInfo tsfUnitProxyInfo) {
        // Accepts when there is no unit proxy info or its unit type is null or empty, so this
        // handler serves ordinary traffic that the unit handlers reject.
        if (tsfUnitProxyInfo == null || StringUtils.isEmpty(tsfUnitProxyInfo.getUnitType())) {
            return true;
        }
        return false;
    }

    @Override
    public GatewayRequestContext doInvoke(T gatewayRequest) {
        return preCheck(gatewayRequest);
    }

    /**
     * Each failed step throws a TsfGatewayException with its own error rather than returning null,
     * so handle never receives null from this handler.
     */
    private GatewayRequestContext preCheck(TsfGatewayRequest gatewayRequest) {
        GatewayEngine engine = GatewayEngine.getEngine();
        if (engine == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "GatewayEngine Not Exist");
        }
        // 获取请求上下文
        URI uri = gatewayRequest.getUri();
        // The trace id comes from the x-mg-traceid header and may be null; it is used for logging
        // and as the context's request id.
        String traceId = gatewayRequest.getHeader("x-mg-traceid");
        String requestMethod = gatewayRequest.getMethod();
        String requestPath = uri.getPath();
        // 解析API请求所属业务分组
        String[] pathSegments = requestPath.split("/");
        if (pathSegments.length < 2) {
            logger.warn("[tsf-gateway][" + traceId + "] parse api group context failed. request method: {}, uri: {}",
                    requestMethod, requestPath);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "Group Context Missed");
        }
        String groupContext = "/" + pathSegments[1];
        if (StringUtils.isEmpty(groupContext)) {
            logger.warn("[tsf-gateway][" + traceId + "] api group context is null. request method: {}, uri: {}",
                    requestMethod, requestPath);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "Group Context Missed");
        }

        logger.debug("[tsf-gateway][" + traceId + "] request method: {}, uri: {}, groupContext: {}",
                requestMethod, requestPath, groupContext);

        // 根据group_context查找对应的业务分组
        Group group = engine.getConsulGroupRepo().getGroup(groupContext);
        if (group == null) {
            logger.warn("[tsf-gateway][" + traceId + "] api group not found. request method: {}, uri: {}",
                    requestMethod, requestPath);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_BAD_REQUEST, "Group Context NotFound");
        }
        // 根据 method and path and group_id => group_api
        String realApiPath = requestPath.substring(groupContext.length());
        GroupApiMatchResult matchResult =
                engine.getConsulGroupApiRepo().getGroupApi(requestMethod, realApiPath, group.getGroupId());
        GroupApi groupApi = matchResult.getGroupApi();
        if (matchResult == null || groupApi == null) {
            // 说明此api没有在ConsulGroupApiRepo里找到，进行通配符搜索
            logger.debug("[tsf-gateway][" + traceId + "] api not found in ConsulGroupApiRepo. " +
                    "Start to find in ConsulPathWildcardRepo, request method: {}, uri: {}", requestMethod, requestPath);
            // When the exact lookup finds no API, wildcard path matching is tried, and its result
            // replaces the exact one, including the matched variables.
            matchResult = engine.getConsulPathWildcardRepo().getGroupApiFromWildcardPath(
                    traceId, requestMethod, realApiPath, group.getGroupId());
        }
        groupApi = matchResult.getGroupApi();
        if (groupApi == null) {
            logger.warn(
                    "[tsf-gateway][" + traceId + "] api not found. request method: {}, uri: {}",
                    requestMethod, requestPath);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REQUEST_NOT_FOUND, requestPath);
        }

        String usableStatus = groupApi.getUsableStatus();
        CommonStatus status = CommonStatus.getStatus(usableStatus);
        // Only an explicit DISABLED status is refused; a status that getStatus maps to null lets
        // the request through.
        if (status != null && status == CommonStatus.DISABLED) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REQUEST_FORBIDDEN, requestPath);
        }

        // 获取命名空间
        String namespaceName = groupApi.getNamespaceName();
        // The namespace is looked up by name; if absent, one is built from the API's own id and
        // name, and the request fails as not found only when that id is blank.
        Namespace namespace = engine.getConsulGroupApiRepo().getNamespace(namespaceName);
        if (namespace == null) {
            if (StringUtils.isBlank(groupApi.getNamespaceId())) {
                logger.warn("[tsf-gateway][" + traceId + "] namespace not found. request method: {}, uri: {}",
                        requestMethod, requestPath);
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_REQUEST_NOT_FOUND, requestPath);
            } else {
                namespace = new Namespace(groupApi.getNamespaceId(), groupApi.getNamespaceName());
            }
        }
        // The namespace argument is null, so the namespace tags take their id and name from the
        // GroupApi rather than from the resolved namespace.
        TsfRequestHandler.setMonitorTag(group,groupApi,null,UNIT_TYPE,UNIT_TRANSFER_TYPE,gatewayRequest);
        // 判断获取当前API已绑定的插件信息
        List<PluginDetail> pluginDetails = getPluginDetails(engine, group.getGroupId(), groupApi.getApiId());
        GatewayRequestContext gatewayRequestContext = new GatewayRequestContext();
        gatewayRequestContext.setGroup(group);
        gatewayRequestContext.setGroupApi(groupApi);
        gatewayRequestContext.setNamespace(namespace);
        gatewayRequestContext.setRequestId(traceId);
        gatewayRequestContext.setMatchedVariables(matchResult.getMatchedVariables());
        gatewayRequestContext.setPluginDetails(pluginDetails);
        return gatewayRequestContext;
    }
}
