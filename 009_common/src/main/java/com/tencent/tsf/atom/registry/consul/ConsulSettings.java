/*
 * Holds the setting keys shared by the Consul registry and discovery, and builds their Consul
 * client.
 */
package com.tencent.tsf.atom.registry.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.Map;

/**
 * The registry settings the Consul registry and discovery read.
 */
class ConsulSettings {

    static final String HOST = "registryHost";
    static final String PORT = "registryPort";
    static final String TOKEN = "consulAccessToken";

    static ConsulClient consulClient(Map<String, String> config) {
        String host = config.getOrDefault(HOST, "localhost");
        // Missing settings fall back to localhost:8500; a port that is not a number throws
        // NumberFormatException.
        int port = Integer.parseInt(config.getOrDefault(PORT, "8500"));
        return new TsfConsulClient(host, port).consulClient();
    }
}
