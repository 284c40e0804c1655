package com.tencent.tsf.femas.governance.plugin.config;

/*
 * Stand-in for the femas framework's ConfigHandlerUtils (femas-governance): subscribes a service's
 * rules of one kind through the adaptor's config handlers, once per kind and service.
 */

import com.tencent.tsf.femas.common.entity.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigHandlerUtils {

    private static final Set<String> SUBSCRIBED = ConcurrentHashMap.newKeySet();

    private static volatile List<ConfigHandler> handlers;

    public static void subscribeServiceConfigFromMap(String type, Service service) {
        if (service == null || !SUBSCRIBED.add(type + "|" + service)) {
            return;
        }
        for (ConfigHandler handler : handlers()) {
            handler.subscribeServiceConfig(type, service);
        }
    }

    private static List<ConfigHandler> handlers() {
        if (handlers == null) {
            List<ConfigHandler> loaded = new ArrayList<>();
            ServiceLoader.load(ConfigHandler.class, ConfigHandler.class.getClassLoader()).forEach(loaded::add);
            handlers = loaded;
        }
        return handlers;
    }
}
