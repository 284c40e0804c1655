/*
 * Serves the reactive Spring Cloud discovery API from Consul, merged with the other discovery
 * clients found inside the injected composite DiscoveryClient. The constructor fixes that list of
 * other registries once. getInstances wraps either unit-based routing or getCommonInstances in a
 * deferred Flux that runs on the bounded elastic scheduler, and getServices reads service names
 * from the Consul catalog the same way. A failure in either lookup is logged and surfaces as an
 * empty Flux rather than an error signal.
 */
package com.tencent.tsf.discovery.reactive;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.catalog.CatalogServicesRequest;
import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.MigrationProperties;
import com.tencent.tsf.discovery.OtherRegistryCacheDiscoveryClient;
import com.tencent.tsf.discovery.TencentUnitDiscoveryUtils;
import com.tencent.tsf.discovery.TsfConsulCommonDiscoveryClient;
import com.tencent.tsf.discovery.TsfConsulServiceInstance;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfSpringCommonDiscoveryClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.unit.core.TencentUnitContext;
import com.tencent.tsf.unit.core.TencentUnitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.ReactiveDiscoveryClient;
import org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClient;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * 应用注册和服务发现客户端
 *
 */
public class TsfConsulReactiveCommonDiscoveryClient extends TsfConsulCommonDiscoveryClient implements ReactiveDiscoveryClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfConsulReactiveCommonDiscoveryClient.class);

    /**
     * Filled once by the constructor and only read afterwards; it stays empty when the injected
     * client is not a composite.
     */
    private List<OtherRegistryCacheDiscoveryClient> otherRegistryCacheDiscoveryClients = new ArrayList<>();

    private MigrationProperties migrationProperties;

    public TsfConsulReactiveCommonDiscoveryClient(TsfConsulClient tsfConsulClient, TsfDiscoveryProperties properties, TsfDiscoveryCacheClient cacheClient,
                                                  DiscoveryClient discoveryClient, MigrationProperties migrationProperties) {
        super(tsfConsulClient, properties, cacheClient);
        this.migrationProperties = migrationProperties;

        if (discoveryClient instanceof CompositeDiscoveryClient) {
            for (DiscoveryClient dClient : ((CompositeDiscoveryClient) discoveryClient).getDiscoveryClients()) {
                // Clients of the blocking TsfSpringCommonDiscoveryClient are skipped, so Consul
                // instances are not added a second time through it.
                if (dClient instanceof TsfSpringCommonDiscoveryClient) {
                    continue;
                }
                otherRegistryCacheDiscoveryClients.add(new OtherRegistryCacheDiscoveryClient(dClient));
            }
        }
    }

    @Override
    public String description() {
        return "Spring Cloud Consul Reactive Discovery Client";
    }

    @Override
    public Flux<ServiceInstance> getInstances(final String serviceId) {
        // The unit context and the routing decision are read on the calling thread when
        // getInstances is invoked, before the work moves to another scheduler; the deferred lambda
        // uses these captured values.
        final TencentUnitContext.UnitCompositeContextMap unitCompositeContextMap = TencentUnitContext.getCompositeContextMap();
        final boolean unitForward;
        if (GatewayModeHolder.isGatewayApplication()) {
            unitForward = CollectionUtil.isNotEmpty(unitCompositeContextMap.getRouteContext());
        } else {
            unitForward = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("[getInstances] serviceId:{}, unitForward:{}, unitContextMap:{}", serviceId, unitForward, unitCompositeContextMap);
        }

        // Flux.defer delays the lookup until subscription and repeats it for each subscriber. Any
        // exception from the lookup is logged and replaced by an empty Flux, and subscribeOn moves
        // the blocking calls onto boundedElastic.
        return Flux.defer(() -> {
            //按单元蓝绿路由
            if (TencentUnitManager.isEnable() && unitForward) {
                return Flux.fromIterable(TencentUnitDiscoveryUtils.getUnitInstances(this, serviceId, unitCompositeContextMap));
            } else {
                return Flux.fromIterable(getCommonInstances(serviceId));
            }
        }).onErrorResume(exception -> {
            logger.error("Error getting instances from Consul.", exception);
            return Flux.empty();
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Unlike the blocking client, this takes its Consul entries from getHealthServicesWithCache
     * and wraps each with the requested service id. It then appends the cached instances of every
     * other registry that is not excluded.
     */
    public List<ServiceInstance> getCommonInstances(String serviceId) {
        List<ServiceInstance> instances = new ArrayList<>();
        for (HealthService healthService : getHealthServicesWithCache(serviceId).getValue()) {
            instances.add(new TsfConsulServiceInstance(healthService, serviceId));
        }
        for (OtherRegistryCacheDiscoveryClient client : otherRegistryCacheDiscoveryClients) {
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

    @Override
    public Flux<String> getServices() {
        return Flux.defer(() -> {
            logger.debug("do getServices");
            // The catalog request carries the configured ACL token and default query parameters.
            final CatalogServicesRequest request = CatalogServicesRequest.newBuilder().setToken(properties.getAclToken()).setQueryParams(QueryParams.DEFAULT).build();
            Response<Map<String, List<String>>> services = tsfConsulClient.consulClient().getCatalogServices(request);
            // A null response yields no services; otherwise the service names are the keys of the
            // catalog map, and its tag lists are ignored.
            if (services == null) {
                return Flux.empty();
            }
            return Flux.fromIterable(services.getValue().keySet());
        }).onErrorResume(exception -> {
            logger.error("Error getting services from Consul.", exception);
            return Flux.empty();
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * The order among discovery clients comes from the discovery properties.
     */
    @Override
    public int getOrder() {
        return properties.getOrder();
    }
}
