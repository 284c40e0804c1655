/*
 * Each method is one call to the Consul agent with the token from the settings: register sends the
 * instance as a new service, deregister and setStatus name it by its id, and getStatus reads the
 * service's health checks to find this instance's maintenance check.
 */
package com.tencent.tsf.atom.registry.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.health.model.Check;
import com.tencent.tsf.atom.common.entity.EndpointStatus;
import com.tencent.tsf.atom.common.serviceregistry.ServiceRegistry;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers instances with the Consul agent named by the registry settings (registryHost,
 * registryPort, consulAccessToken): the instance id, its service name, address, port, metadata as
 * Meta and tags as "key=value".
 */
public class ConsulServiceRegistry implements ServiceRegistry {

    /**
     * Consul gives an instance's maintenance check this prefix followed by the instance id.
     */
    private static final String MAINTENANCE_CHECK_PREFIX = "_service_maintenance:";

    private final ConsulClient consulClient;
    private final String token;

    public ConsulServiceRegistry(Map<String, String> config) {
        this.consulClient = ConsulSettings.consulClient(config);
        this.token = config.get(ConsulSettings.TOKEN);
    }

    @Override
    public void register(ServiceInstance instance) {
        NewService service = new NewService();
        service.setId(instance.getId());
        service.setName(instance.getService().getName());
        service.setAddress(instance.getHost());
        service.setPort(instance.getPort());
        // A copy, so later changes to the instance's metadata do not reach the request.
        service.setMeta(new HashMap<>(instance.getAllMetadata()));
        List<String> tags = new ArrayList<>();
        // Each tag becomes "key=value", e.g. zone and a give "zone=a", the form
        // ConsulServiceDiscoveryClient splits back at the first '='.
        instance.getTags().forEach((key, value) -> tags.add(key + "=" + value));
        service.setTags(tags);
        consulClient.agentServiceRegister(service, token);
    }

    @Override
    public void deregister(ServiceInstance instance) {
        consulClient.agentServiceDeregister(instance.getId(), token);
    }

    @Override
    public void close() {
    }

    /**
     * DOWN puts the instance in maintenance, which takes it out of the passing instances.
     */
    @Override
    public void setStatus(ServiceInstance instance, EndpointStatus status) {
        // DOWN turns maintenance on and UP turns it off; Consul adds or removes the maintenance
        // check.
        consulClient.agentServiceSetMaintenance(instance.getId(), status == EndpointStatus.DOWN, token);
    }

    @Override
    public EndpointStatus getStatus(ServiceInstance instance) {
        // Reads the checks of the service across all its instances and looks only for this
        // instance's maintenance check, so any other failing check still reads as UP.
        for (Check check : consulClient.getHealthChecksForService(instance.getService().getName(), QueryParams.DEFAULT).getValue()) {
            if ((MAINTENANCE_CHECK_PREFIX + instance.getId()).equals(check.getCheckId())) {
                return EndpointStatus.DOWN;
            }
        }
        return EndpointStatus.UP;
    }
}
