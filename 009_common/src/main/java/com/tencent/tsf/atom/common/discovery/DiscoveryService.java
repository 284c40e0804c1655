package com.tencent.tsf.atom.common.discovery;

import com.tencent.tsf.atom.common.spi.SpiService;

import java.util.Map;

/**
 * Creates the discovery client of a registry protocol (e.g. "consul") from the registry's
 * settings.
 */
public class DiscoveryService {

    public static ServiceDiscoveryClient createDiscoveryClient(String protocol, Map<String, String> config) {
        return SpiService.getServiceByType(ServiceDiscoveryFactory.class, protocol).getServiceDiscovery(config);
    }
}
