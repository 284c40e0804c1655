package com.tencent.tsf.femas.adaptor.tsf.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The random number, from 0 to 99, that picks a route destination by weight, drawn once for each
 * call routed on this thread so that every instance of the call is checked against the same pick.
 */
public class RequestRouteDestRandomValueUtil {

    private static final ThreadLocal<Integer> ROUTE_RANDOM_NUM = new ThreadLocal<>();

    public static void generateRouteRandomNum() {
        ROUTE_RANDOM_NUM.set(ThreadLocalRandom.current().nextInt(100));
    }

    public static int getRouterRandomNum() {
        if (ROUTE_RANDOM_NUM.get() == null) {
            generateRouteRandomNum();
        }
        return ROUTE_RANDOM_NUM.get();
    }
}
