/*
 * Wraps a discovery client with a process-wide cache of instance lists plus periodic refresh. The
 * first lookup for a service queries the delegate, stores the list and schedules a fixed-rate task
 * on a shared pool that re-queries and overwrites the entry; later lookups read only the cache.
 * Cache, per-key locks, pool and period are static, so every wrapper shares them, and the static
 * block sizes the pool and period from system properties before any use.
 */
package com.tencent.tsf.discovery;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;

/**
 * 一层缓存+轮询订阅
 */
public class OtherRegistryCacheDiscoveryClient {
    private static final Logger logger = LoggerFactory.getLogger(OtherRegistryCacheDiscoveryClient.class);
    /**
     * Keyed by delegate class simple name and service id, e.g. a delegate of class FooClient
     * asking for orders uses FooClient#orders; wrappers around delegates of the same class share
     * entries.
     */
    private static final Map<String, List<ServiceInstance>> servicesCache = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService scheduledExecutorService;
    private static Integer PERIOD = 30;
    private static final Map<String, Lock> lockMap = new ConcurrentHashMap<>();


    private DiscoveryClient delegate;

    public OtherRegistryCacheDiscoveryClient(DiscoveryClient discoveryClient) {
        this.delegate = discoveryClient;
    }

    public List<ServiceInstance> getInstancesWithCache(String serviceId) {
        // Lookups through a SimpleDiscoveryClient go straight to it: nothing is cached and no
        // polling starts.
        if (delegate instanceof SimpleDiscoveryClient) {
            return this.delegate.getInstances(serviceId);
        }

        String key = this.getServiceCacheKey(serviceId);
        if (servicesCache.containsKey(key)) {
            return servicesCache.get(key);
        }

        // 第一次调用的时候，加个锁防止重复订阅
        putLock(key);
        // If the delegate throws here, the exception reaches the caller with nothing cached and no
        // polling scheduled, so the next call tries the fetch again.
        List<ServiceInstance> result = this.delegate.getInstances(serviceId);
        servicesCache.put(key, result);

        doPollingSubscribe(key, serviceId);

        return result;
    }

    /**
     * The lock is held only while the refresh task is being scheduled and is released right after.
     */
    private void doPollingSubscribe(String key, String serviceId) {
        Lock lock = lockMap.get(key);
        boolean getLock = false;
        try {
            // 尝试获取锁，如果没获取到就顺其自然了 (no wait, so an interrupted caller still schedules)
            if (lock.tryLock()) {
                getLock = true;
            } else {
                return;
            }

            // 定时轮询去拉取discovery
            scheduledExecutorService.scheduleAtFixedRate(() -> {
                // The catch keeps one failed fetch from ending the schedule, because a fixed-rate
                // task stops repeating once a run throws; on failure the previous list stays
                // cached. The first refresh runs PERIOD seconds after subscribing, then every
                // PERIOD seconds.
                try {
                    List<ServiceInstance> result = this.delegate.getInstances(serviceId);
                    servicesCache.put(key, result);
                } catch (Exception e) {
                    logger.warn("error in doPollingSubscribe, key:{}, msg:{}", key, e.getMessage());
                }
            }, PERIOD, PERIOD, TimeUnit.SECONDS);
        } finally {
            if (getLock) {
                lock.unlock();
            }
        }
    }

    private void putLock(String key) {
        if (!lockMap.containsKey(key)) {
            lockMap.put(key, new ReentrantLock());
        }
    }

    public DiscoveryClient getDiscoveryClient() {
        return this.delegate;
    }

    public Class<?> getDelegateClass() {
        return this.delegate.getClass();
    }

    private String getServiceCacheKey(String serviceId) {
        return this.delegate.getClass().getSimpleName() + "#" + serviceId;
    }

    static {
        Integer coreSize = 5;
        try {
            // 线程数和轮询周期可通过系统属性调整
            Integer s = Integer.valueOf(System.getProperty("otherRegistryCoreSize", "5"));
            // Parsing runs in order: if the core size is not an integer the period is never read,
            // leaving 5 threads and 30 seconds; if only the period is bad, the pool still gets 5
            // threads.
            Integer PERIOD = Integer.valueOf(System.getProperty("otherRegistryPollingPeriod", "30"));
            OtherRegistryCacheDiscoveryClient.PERIOD = PERIOD;
            coreSize = s;
        } catch (Exception ignored) {
        }

        scheduledExecutorService = Executors.newScheduledThreadPool(coreSize);
    }
}
