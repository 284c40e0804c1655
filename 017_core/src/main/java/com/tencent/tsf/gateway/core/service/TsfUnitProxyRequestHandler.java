/*
 * Handles requests whose unit proxy info has the proxy unit type, resolving them through the local
 * API group configuration but sending them to a destination namespace given in that info. It
 * checks the destination namespace fields and the engine, takes the group from the first path
 * segment, and matches the remaining path to a GroupApi by exact lookup only, with no wildcard
 * fallback. The namespace is built from the proxy info rather than looked up, and tags, plugins
 * and matched variables are gathered as in standard handling.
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
import com.tencent.tsf.unit.enums.UnitTypeEnum;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 异地单元 - 代理模式请求处理
 */
public class TsfUnitProxyRequestHandler<T extends TsfGatewayRequest> implements TsfRequestHandler<T>{
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * These tag values mark the request as unit traffic sent in proxy mode.
     */
    private static final String UNIT_TYPE = "unit";
    private static final String UNIT_TRANSFER_TYPE = "ms_unit_proxy";

    public TsfUnitProxyRequestHandler() {
        this.addHandler(this);
    }

    @Override
    public boolean shouldFilter(TsfUnitProxyInfo tsfUnitProxyInfo) {
        // Accepts only when the unit type equals MS_UNIT_PROXY's type; null info is rejected here
        // and left to the standard handler.
        if (tsfUnitProxyInfo != null && UnitTypeEnum.MS_UNIT_PROXY.getType().equals(tsfUnitProxyInfo.getUnitType())) {
            return true;
        }
        return false;
    }

    @Override
    public GatewayRequestContext doInvoke(T gatewayRequest) {
        // When called through handle, shouldFilter has already passed, so the proxy info is
        // non-null here.
        TsfUnitProxyInfo tsfUnitProxyInfo = gatewayRequest.getTsfUnitProxyInfo();
        String traceId = gatewayRequest.getHeader("x-mg-traceid");
        String destNamespaceId = tsfUnitProxyInfo.getDestNamespaceId();
        String destNamespaceName = tsfUnitProxyInfo.getDestNamespaceName();
        URI uri = gatewayRequest.getUri();
        String requestPath = uri.getPath();
        String requestMethod = gatewayRequest.getMethod();
        // isAnyEmpty rejects a null or empty id or name; both are required because together they
        // become the context's namespace.
        if (StringUtils.isAnyEmpty(destNamespaceId, destNamespaceName)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    "TsfUnitProxyInfo destNamespace is null");
        }
        GatewayEngine engine = GatewayEngine.getEngine();
        if (engine == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "GatewayEngine Not Exist");
        }
        if (uri == null || StringUtils.isEmpty(gatewayRequest.getMethod())) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    "GatewayRequest Param Error");
        }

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
        // There is no wildcard search here, so an API reachable only through a wildcard path is
        // reported as not found in proxy mode.
        if (groupApi == null) {
            logger.warn(
                    "[tsf-gateway][" + traceId + "] api not found. request method: {}, uri: {}",
                    requestMethod, requestPath);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REQUEST_NOT_FOUND, requestPath);
        }

        String usableStatus = groupApi.getUsableStatus();
        CommonStatus status = CommonStatus.getStatus(usableStatus);
        // Only an explicit DISABLED status is refused; a status that maps to null passes.
        if (status != null && status == CommonStatus.DISABLED) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REQUEST_FORBIDDEN, requestPath);
        }

        // Built from the proxy info, so the destination namespace takes the place of the API's
        // configured one, and passing it to setMonitorTag makes the namespace tags use these
        // values too.
        Namespace namespace = new Namespace();
        namespace.setNamespaceId(destNamespaceId);
        namespace.setNamespaceName(destNamespaceName);
        TsfRequestHandler.setMonitorTag(group,groupApi,namespace,UNIT_TYPE,UNIT_TRANSFER_TYPE,gatewayRequest);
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
