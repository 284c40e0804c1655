/*
 * Found by SpiService for the type "consul"; each call builds a new ConsulServiceRegistry, with
 * its own Consul client, from the given settings.
 */
package com.tencent.tsf.atom.registry.consul;

import com.tencent.tsf.atom.common.serviceregistry.ServiceRegistry;
import com.tencent.tsf.atom.common.serviceregistry.ServiceRegistryFactory;

import java.util.Map;

public class ConsulServiceRegistryFactory implements ServiceRegistryFactory {

    @Override
    public String getType() {
        return "consul";
    }

    @Override
    public ServiceRegistry getServiceRegistry(Map<String, String> config) {
        return new ConsulServiceRegistry(config);
    }
}
