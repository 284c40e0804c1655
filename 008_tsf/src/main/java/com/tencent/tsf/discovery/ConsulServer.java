package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.loadbalancer.Server;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * A Ribbon server for one entry of Consul's health query: the service's address (the node's when
 * the service gives none) and port, and the metadata the instance registered with.
 */
public class ConsulServer extends Server {

    private final HealthService healthService;

    private final Map<String, String> metadata;

    public ConsulServer(HealthService healthService) {
        super(findHost(healthService), healthService.getService().getPort());
        this.healthService = healthService;
        this.metadata = healthService.getService().getMeta() == null ? new HashMap<>()
                : new HashMap<>(healthService.getService().getMeta());
    }

    public HealthService getHealthService() {
        return healthService;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    private static String findHost(HealthService healthService) {
        String address = healthService.getService().getAddress();
        return StringUtils.hasText(address) ? address : healthService.getNode().getAddress();
    }
}
