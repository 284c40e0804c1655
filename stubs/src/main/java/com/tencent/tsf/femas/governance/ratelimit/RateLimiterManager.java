package com.tencent.tsf.femas.governance.ratelimit;

/*
 * Stand-in for the femas framework's RateLimiterManager (femas-governance): the rate limiter of
 * each service, as the rule subscriptions last gave it.
 */

import com.tencent.tsf.femas.common.entity.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiterManager {

    private static final Map<Service, RateLimiter> RATE_LIMITERS = new ConcurrentHashMap<>();

    public static RateLimiter getRateLimiter(Service service) {
        return RATE_LIMITERS.get(service);
    }

    public static void refreshRateLimiter(Service service, RateLimiter rateLimiter) {
        RATE_LIMITERS.put(service, rateLimiter);
    }

    /**
     * Whether a call to the service may pass: always, when it has no rate limiter.
     */
    public static boolean acquire(Service service) {
        RateLimiter rateLimiter = RATE_LIMITERS.get(service);
        return rateLimiter == null || rateLimiter.acquire();
    }
}
