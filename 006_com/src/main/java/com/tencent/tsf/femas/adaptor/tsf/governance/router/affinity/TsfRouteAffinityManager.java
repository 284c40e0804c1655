package com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The route affinity of each namespace, as its rule last gave it.
 */
public class TsfRouteAffinityManager {

    private static final Map<String, RouteAffinity> AFFINITIES = new ConcurrentHashMap<>();

    public static RouteAffinity getAffinity(String namespaceId) {
        return AFFINITIES.get(namespaceId);
    }

    /**
     * Null removes the namespace's rule.
     */
    public static void refreshAffinity(String namespaceId, RouteAffinity affinity) {
        if (affinity == null) {
            AFFINITIES.remove(namespaceId);
        } else {
            AFFINITIES.put(namespaceId, affinity);
        }
    }
}
