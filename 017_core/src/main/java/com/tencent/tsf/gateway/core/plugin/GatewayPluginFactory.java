package com.tencent.tsf.gateway.core.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugins by type. The configuration fills it; the checks look plugins up statically.
 */
public class GatewayPluginFactory {

    private static final Map<String, IGatewayPlugin> GATEWAY_PLUGINS = new ConcurrentHashMap<>();

    public void putGatewayPlugin(String type, IGatewayPlugin gatewayPlugin) {
        GATEWAY_PLUGINS.put(type, gatewayPlugin);
    }

    /**
     * Null when no plugin is registered for the type.
     */
    public static IGatewayPlugin getGatewayPluginExecutor(String type) {
        return GATEWAY_PLUGINS.get(type);
    }

    public void close() {
        GATEWAY_PLUGINS.clear();
    }
}
