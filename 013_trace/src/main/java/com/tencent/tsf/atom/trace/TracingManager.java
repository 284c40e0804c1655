/*
 * Hands out one AtomTracing per endpoint, keyed by the endpoint's toString form, creating it on
 * first request and sharing it afterwards.
 */
package com.tencent.tsf.atom.trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import zipkin2.Endpoint;

/**
 * 统一管理AtomTracing实例
 *
 */
public class TracingManager {


    private final static ConcurrentMap<String, AtomTracing> serviceTracingMap = new ConcurrentHashMap<String, AtomTracing>();

    /**
     * 获取一个Tracing实例
     *
     * @return 返回一个Tracing实例
     */
    public static AtomTracing getTracing(Endpoint endpoint) {
        String endpointKey = endpoint.toString();
        AtomTracing dubboTracing = serviceTracingMap.get(endpointKey);
        if (dubboTracing == null) {
            dubboTracing = new AtomTracing(endpoint);
            // Racing threads may both build one; putIfAbsent keeps the first, and the re-read
            // below returns that stored instance to every caller.
            serviceTracingMap.putIfAbsent(endpointKey, dubboTracing);
        }
        return serviceTracingMap.get(endpointKey);
    }
}
