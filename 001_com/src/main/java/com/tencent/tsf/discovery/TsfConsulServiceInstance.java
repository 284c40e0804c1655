package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.HashMap;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.util.StringUtils;

/**
 * One instance of a service as Consul's health query returned it: its address (the node's when
 * the service gives none) and the metadata it registered with.
 */
public class TsfConsulServiceInstance extends DefaultServiceInstance {

    private final HealthService healthService;

    public TsfConsulServiceInstance(HealthService healthService, String serviceId) {
        super(healthService.getService().getId(), serviceId, findHost(healthService), healthService.getService().getPort(),
                false, healthService.getService().getMeta() == null ? new HashMap<>() : new HashMap<>(healthService.getService().getMeta()));
        this.healthService = healthService;
    }

    public HealthService getHealthService() {
        return healthService;
    }

    private static String findHost(HealthService healthService) {
        String address = healthService.getService().getAddress();
        return StringUtils.hasText(address) ? address : healthService.getNode().getAddress();
    }
}
