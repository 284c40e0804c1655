/*
 * Resolves the instances a call should target under unit routing, from route tags carried in the
 * unit context. A context flagged for gateway forwarding yields the target gateway as a single
 * instance; otherwise the context must name a target namespace, the service name is prefixed with
 * that namespace unless it is local, and the healthy nodes under the resulting name are fetched
 * through the discovery client's cache and wrapped as service instances.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.unit.core.TencentUnitContext;
import com.tencent.tsf.unit.core.TencentUnitManager;
import com.tencent.tsf.unit.core.model.UnitArch;
import com.tencent.tsf.unit.utils.SpringCloudUnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;

public class TencentUnitDiscoveryUtils {
    private static final Logger logger = LoggerFactory.getLogger(TencentUnitDiscoveryUtils.class);

    /**
     * Example: target namespace ns-b that is not local turns orders into ns-b/orders; a local
     * namespace id leaves orders unchanged, and an empty tag also leaves it unchanged but logs a
     * warning.
     */
    private static String getTargetNsServiceName(TencentUnitContext.UnitCompositeContextMap unitCompositeContextMap, String serviceName) {
        String targetServiceName = serviceName;
        String nsId = unitCompositeContextMap.getRouteStringTag("CloudSpaceRouteTargetNamespaceId");
        // 目标单元的namespaceId为空或者是本单元的命名空间，直接route到本单元内
        if (StringUtils.isNotEmpty(nsId)) {
            if (!TencentUnitManager.checkLocalNamespace(nsId)) {
                targetServiceName = nsId + "/" + serviceName;
            }
        } else {
            logger.warn("[getTargetNsServiceName] nsId is null, unitContextMap:{}, serviceName:{}",
                    unitCompositeContextMap, serviceName);
        }
        return targetServiceName;
    }

    /**
     * 获取目标命名空间的实例列表
     */
    public static List<ServiceInstance> getUnitInstances(TsfConsulCommonDiscoveryClient discoveryClient, String serviceId,
                                                         TencentUnitContext.UnitCompositeContextMap unitCompositeContextMap) {
        // 直接转发到网关；由网关进行路由转发
        if (unitCompositeContextMap.isForwardToGateway()) {
            return getGatewayUnitInstances(serviceId, unitCompositeContextMap);
        } else if (!unitCompositeContextMap.containTargetNamespaceId()) {
            logger.error("[getUnitInstances] unit context not forward to gateway or contain target namespace id, " +
                    "serviceId:{}, unitContextMap:{}", serviceId, unitCompositeContextMap);
            throw new RuntimeException("[getUnitInstances] unit context not forward to gateway or contain target namespace id, " +
                    "serviceId:" + serviceId);
        }

        // 1. 获取目标服务名称
        String targetNsServiceId = getTargetNsServiceName(unitCompositeContextMap, serviceId);

        // 2. 获取目标服务所有节点列表
        List<HealthService> healthServices = (List) discoveryClient.getHealthServicesWithCache(targetNsServiceId).getValue();
        if (CollectionUtils.isEmpty(healthServices)) {
            logger.warn("[getTargetNamespaceUnitInstances] target unit instance not exist; serviceId:{}, targetNsServiceId:{}, unit context:{}",
                    serviceId, targetNsServiceId, unitCompositeContextMap);
        } else if (logger.isDebugEnabled()) {
            logger.debug("[getTargetNamespaceUnitInstances] serviceId:{}, targetNsServiceId:{}, healthServices:{}, unit context:{}",
                    serviceId, targetNsServiceId, healthServices, unitCompositeContextMap);
        }

        // 3. 转为 ServiceInstance
        List<ServiceInstance> instances = new ArrayList<>();
        for (HealthService healthService : healthServices) {
            // Each node is wrapped with the caller's serviceId, not the prefixed name, so callers
            // see instances under the name they asked for.
            instances.add(new TsfConsulServiceInstance(healthService, serviceId));
        }

        return instances;
    }


    /**
     * 获取目标单元网关的实例列表
     */
    private static List<ServiceInstance> getGatewayUnitInstances(String serviceId,
                                                          TencentUnitContext.UnitCompositeContextMap unitCompositeContextMap) {
        // Holds zero or one entry: the gateway from the route tag, or nothing when the tag is
        // missing, which is logged but not thrown, so the caller receives an empty list.
        List<ServiceInstance> instances = new ArrayList<>(1);
        UnitArch.Gateway gateway = null;
        if (unitCompositeContextMap.containRouteTag("CloudSpaceRouteGateway")) {
            gateway = (UnitArch.Gateway) unitCompositeContextMap.getRouteTag("CloudSpaceRouteGateway");
            instances.add(SpringCloudUnitUtils.convertToServiceInstance(gateway));

        } else {
            logger.error("[getGatewayUnitInstances] not exist target gw, serviceId:{}, unitContextMap:{}",
                    serviceId, unitCompositeContextMap);
        }

        // When the tag is missing, gateway is still null here and the debug line prints null.
        if (logger.isDebugEnabled()) {
            logger.debug("[getGatewayUnitInstances] forward to gw. serviceId:{}, target gw:{}, unit context:{}",
                    serviceId, gateway, unitCompositeContextMap);
        }

        return instances;
    }
}
