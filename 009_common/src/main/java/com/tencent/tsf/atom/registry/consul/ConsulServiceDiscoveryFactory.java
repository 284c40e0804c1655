/*
 * Found by SpiService for the type "consul"; each call builds a new discovery client, and with it
 * a new Consul client, from the given settings.
 */
package com.tencent.tsf.atom.registry.consul;

import com.tencent.tsf.atom.common.discovery.ServiceDiscoveryClient;
import com.tencent.tsf.atom.common.discovery.ServiceDiscoveryFactory;

import java.util.Map;

public class ConsulServiceDiscoveryFactory implements ServiceDiscoveryFactory {

    @Override
    public String getType() {
        return "consul";
    }

    @Override
    public ServiceDiscoveryClient getServiceDiscovery(Map<String, String> config) {
        return new ConsulServiceDiscoveryClient(config);
    }
}
