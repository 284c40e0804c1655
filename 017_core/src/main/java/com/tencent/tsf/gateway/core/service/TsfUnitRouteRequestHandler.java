/*
 * Handles requests whose unit proxy info has the route unit type without consulting any group or
 * API repository. It builds a synthetic group with id crossunit and authentication mode NONE, plus
 * a synthetic GroupApi whose service, namespace, path and method come straight from the proxy info
 * and the request. The resulting context carries group, API, namespace and request id, but no
 * plugin details or matched variables.
 */
package com.tencent.tsf.gateway.core.service;

import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.constant.AuthMode;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.unit.enums.UnitTypeEnum;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 异地单元 - 路由模式请求处理
 */
public class TsfUnitRouteRequestHandler<T extends TsfGatewayRequest> implements TsfRequestHandler<T> {
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String UNIT_TYPE = "unit";
    private static final String UNIT_TRANSFER_TYPE = "ms_unit_route";

    public TsfUnitRouteRequestHandler() {
        this.addHandler(this);
    }

    @Override
    public boolean shouldFilter(TsfUnitProxyInfo tsfUnitProxyInfo) {
        // Accepts only when the unit type equals MS_UNIT_ROUTE's type; null info is rejected.
        if (tsfUnitProxyInfo != null && UnitTypeEnum.MS_UNIT_ROUTE.getType().equals(tsfUnitProxyInfo.getUnitType())) {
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
        String serviceName = tsfUnitProxyInfo.getDestServiceName();
        URI uri = gatewayRequest.getUri();
        String requestPath = uri.getPath();
        // All three destination fields are required because they make up the synthetic API and
        // namespace.
        if (StringUtils.isAnyEmpty(destNamespaceId, destNamespaceName, serviceName)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR,
                    "TsfUnitProxyInfo destNamespace or serviceName is null");
        }
        GatewayRequestContext gatewayRequestContext = new GatewayRequestContext();

        Group group = new Group();
        // The same fixed group id and name are used for every request this handler builds.
        group.setGroupId("crossunit");
        group.setGroupName("crossunit");
        // 跨单元调用的鉴权模式设置为 AuthMode.NONE
        group.setAuthMode(AuthMode.NONE.name());
        gatewayRequestContext.setGroup(group);

        GroupApi groupApi = new GroupApi();
        groupApi.setGroupId("crossunit");
        String method = gatewayRequest.getMethod();
        // The API id joins service, full path and method; for example service order, path /a/b and
        // GET give order_/a/b_GET, so each path and method pair gets its own id.
        groupApi.setApiId(serviceName + "_" + requestPath + "_" + method);
        groupApi.setMethod(method);
        groupApi.setNamespaceId(destNamespaceId);
        groupApi.setNamespaceName(destNamespaceName);
        groupApi.setServiceName(serviceName);
        // The full request path is kept, since there is no group context to strip here.
        groupApi.setPath(requestPath);
        gatewayRequestContext.setGroupApi(groupApi);

        Namespace namespace = new Namespace();
        namespace.setNamespaceId(destNamespaceId);
        namespace.setNamespaceName(destNamespaceName);
        // Namespace tags come from the destination namespace, and the unit tags mark route mode.
        TsfRequestHandler.setMonitorTag(group,groupApi,namespace,UNIT_TYPE,UNIT_TRANSFER_TYPE,gatewayRequest);
        gatewayRequestContext.setNamespace(namespace);
        gatewayRequestContext.setRequestId(traceId);

        return gatewayRequestContext;
    }
}
