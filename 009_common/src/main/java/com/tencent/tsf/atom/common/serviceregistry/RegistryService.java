package com.tencent.tsf.atom.common.serviceregistry;

import com.tencent.tsf.atom.common.spi.SpiService;

import java.util.Map;

/**
 * Creates the service registry of a registry protocol (e.g. "consul") from the registry's
 * settings.
 */
public class RegistryService {

    public static ServiceRegistry createRegistry(String protocol, Map<String, String> config) {
        return SpiService.getServiceByType(ServiceRegistryFactory.class, protocol).getServiceRegistry(config);
    }
}
