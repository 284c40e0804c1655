package com.tencent.tsf.consul.config.controller;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The names of the properties last loaded from Consul, filled by ConsulRefreshPublisher.
 */
public class ConsulPropertyCache {

    private static final ConsulPropertyCache INSTANCE = new ConsulPropertyCache();

    private final Collection<String> cache = new LinkedHashSet<>();

    public static ConsulPropertyCache getInstance() {
        return INSTANCE;
    }

    public Collection<String> getCache() {
        return cache;
    }

    public void clear() {
        cache.clear();
    }
}
