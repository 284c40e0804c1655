/*
 * Maps between the two instance types field by field. convert copies the id, service name, host,
 * port and metadata into a femas instance, and getOrigin rebuilds a Consul health entry from those
 * same fields. The service's namespace is left null on the way in, so it is not carried back
 * either.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.discovery.TsfConsulServiceInstance;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;

import java.util.HashMap;

/**
 * Converts the instances the TSF Consul discovery client finds to femas ones and back.
 */
public class TsfConsulSpringCloudServerConverter implements DiscoveryServerConverter<TsfConsulServiceInstance> {

    @Override
    public Class<TsfConsulServiceInstance> getServerClass() {
        return TsfConsulServiceInstance.class;
    }

    @Override
    public ServiceInstance convert(TsfConsulServiceInstance server) {
        ServiceInstance instance = new ServiceInstance();
        instance.setId(server.getInstanceId());
        // The service name is kept with a null namespace.
        instance.setService(new Service(null, server.getServiceId()));
        instance.setHost(server.getHost());
        instance.setPort(server.getPort());
        // The metadata goes into a new map, so later edits to the femas instance's metadata leave
        // the Consul instance's map unchanged.
        instance.setAllMetadata(new HashMap<>(server.getMetadata()));
        return instance;
    }

    /**
     * Rebuilds the Consul instance from the femas one, its metadata included.
     */
    @Override
    public TsfConsulServiceInstance getOrigin(ServiceInstance instance) {
        // Only the service part of the health entry is filled; no node or checks are set on the
        // rebuilt entry.
        HealthService.Service service = new HealthService.Service();
        service.setId(instance.getId());
        service.setService(instance.getService().getName());
        service.setAddress(instance.getHost());
        service.setPort(instance.getPort());
        service.setMeta(new HashMap<>(instance.getAllMetadata()));
        HealthService healthService = new HealthService();
        healthService.setService(service);
        // The service name is given both inside the entry and as the second argument.
        return new TsfConsulServiceInstance(healthService, instance.getService().getName());
    }
}
