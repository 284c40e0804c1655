/*
 * Supplies service instances for the blocking Spring Cloud discovery API by combining Consul
 * health results with instances from the other discovery clients in the application context.
 * getInstances chooses between unit-based routing through TencentUnitDiscoveryUtils and
 * getCommonInstances. getCommonInstances starts from a fresh list of Consul instances and appends
 * the cached results of each registry that is not excluded. The list of other registries is built
 * once, on the first common lookup, and all later calls share it.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.unit.core.TencentUnitContext;
import com.tencent.tsf.unit.core.TencentUnitManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * @Description 注册中心接入
 */
@SuppressWarnings("all")
public class TsfSpringCommonDiscoveryClient extends TsfConsulCommonDiscoveryClient implements DiscoveryClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfSpringCommonDiscoveryClient.class);

    private MigrationProperties migrationProperties;

    private ApplicationContext applicationContext;

    /**
     * Stays null until the first getCommonInstances call; it is volatile so that a list published
     * by one thread is seen whole by threads that skip the lock.
     */
    private volatile List<OtherRegistryCacheDiscoveryClient> otherRegistryCacheDiscoveryClients = null;

    public TsfSpringCommonDiscoveryClient(TsfConsulClient client, TsfDiscoveryProperties properties, TsfDiscoveryCacheClient tsfDiscoveryCacheClient,
                                          MigrationProperties migrationProperties,
                                          ApplicationContext applicationContext) {
        super(client, properties, tsfDiscoveryCacheClient);
        this.migrationProperties = migrationProperties;
        this.applicationContext = applicationContext;
    }

    @Override
    public String description() {
        return "TSF Discovery Client";
    }

    /**
     * In a gateway application, unit routing applies only when the current unit context carries a
     * non-empty route context; in any other application it applies whenever the unit manager is
     * enabled. For example, a gateway call with an empty route context falls through to
     * getCommonInstances even when units are enabled.
     */
    @Override
    public List<ServiceInstance> getInstances(String serviceId) {
        TencentUnitContext.UnitCompositeContextMap unitCompositeContextMap = TencentUnitContext.getCompositeContextMap();
        boolean unitForward;
        if (GatewayModeHolder.isGatewayApplication()) {
            unitForward = CollectionUtil.isNotEmpty(unitCompositeContextMap.getRouteContext());
        } else {
            unitForward = true;
        }

        //按单元蓝绿路由
        if (TencentUnitManager.isEnable() && unitForward) {
            return TencentUnitDiscoveryUtils.getUnitInstances(this, serviceId, unitCompositeContextMap);
        } else {
            return getCommonInstances(serviceId);
        }
    }

    public List<ServiceInstance> getCommonInstances(String serviceId) {
        // Consul results come first, and the list returned here is a new ArrayList, so the other
        // registries' instances can be appended to it.
        List<ServiceInstance> instances = getInstances(serviceId, QueryParams.DEFAULT);
        initOtherRegistryCacheDiscoveryClients();
        for (OtherRegistryCacheDiscoveryClient client : otherRegistryCacheDiscoveryClients) {
            // A registry whose description the migration settings exclude adds nothing to the
            // result.
            if (migrationProperties.shouldExclude(client.getDiscoveryClient().description())) {
                continue;
            }
            List<ServiceInstance> list = client.getInstancesWithCache(serviceId);
            if (logger.isDebugEnabled()) {
                logger.debug("[getInstances] dClient:{}, list:{}", client.getDelegateClass().getSimpleName(), list);
            }
            instances.addAll(list);
        }
        return instances;
    }

    public List<ServiceInstance> getInstances(String serviceId, QueryParams queryParams) {
        List<ServiceInstance> instances = new ArrayList<>();
        addInstancesToList(instances, serviceId, queryParams);
        return instances;
    }

    /**
     * Wraps each Consul health entry as a TsfConsulServiceInstance under the requested service id,
     * keeping Consul's order.
     */
    private void addInstancesToList(List<ServiceInstance> instances, String serviceId, QueryParams queryParams) {
        Response<List<HealthService>> services = getHealthServices(serviceId, queryParams);
        for (HealthService service : services.getValue()) {
            instances.add(new TsfConsulServiceInstance(service, serviceId));
        }
    }

    public List<String> getServices() {
        return super.getAllServices();
    }

    public Response<List<HealthService>> getHealthServices(String serviceId, QueryParams queryParams) {
        return super.getHealthServices(serviceId);
    }

    /**
     * 初始化其他注册中心
     */
    private void initOtherRegistryCacheDiscoveryClients() {
        // Double-checked locking: the unlocked check keeps later calls free of the lock, and the
        // second check stops two threads that both saw null from building the list twice.
        if (otherRegistryCacheDiscoveryClients == null) {
            synchronized (this) {
                if (otherRegistryCacheDiscoveryClients == null) {
                    List<OtherRegistryCacheDiscoveryClient> clients = new ArrayList<>();
                    // The DiscoveryClient bean is looked up on first use rather than at
                    // construction; if it is not a composite, the list stays empty and only Consul
                    // instances are returned.
                    DiscoveryClient discoveryClient = applicationContext.getBean(DiscoveryClient.class);
                    if (discoveryClient instanceof CompositeDiscoveryClient) {
                        for (DiscoveryClient dClient : ((CompositeDiscoveryClient) discoveryClient)
                                .getDiscoveryClients()) {
                            // Skips clients of this class so that Consul results are not gathered
                            // through it a second time.
                            if (dClient instanceof TsfSpringCommonDiscoveryClient) {
                                continue;
                            }
                            clients.add(new OtherRegistryCacheDiscoveryClient(dClient));
                        }
                    }
                    // Assigned only after the list is fully built, so no reader sees a partial
                    // list.
                    otherRegistryCacheDiscoveryClients = clients;
                }
            }
        }
    }
}
