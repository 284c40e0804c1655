package com.tencent.tsf.atom.governance.loadbalance;

import com.tencent.tsf.atom.governance.loadbalance.exception.AtomNoAvailableInstanceException;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

/**
 * Picks one instance at random, from the instances of this service's namespace when namespace
 * affinity is on for it.
 */
public class LoadbalancerManager {

    /**
     * The instance metadata key of an instance's namespace.
     */
    public static final String NAMESPACE_ID = "TSF_NAMESPACE_ID";

    private static final Map<String, Boolean> NAMESPACE_AFFINITY = new ConcurrentHashMap<>();

    /**
     * A process without a namespace has no affinity to set.
     */
    public static void refreshNamespaceAffinity(String namespaceId, boolean affinity) {
        if (namespaceId != null) {
            NAMESPACE_AFFINITY.put(namespaceId, affinity);
        }
    }

    public static ServiceInstance select(List<ServiceInstance> instances) {
        if (instances == null || instances.isEmpty()) {
            throw new AtomNoAvailableInstanceException("No available instance");
        }
        String namespaceId = Context.getSystemTag("namespace.id");
        if (namespaceId != null && NAMESPACE_AFFINITY.getOrDefault(namespaceId, false)) {
            List<ServiceInstance> local = instances.stream()
                    .filter(instance -> namespaceId.equals(instance.getMetadata(NAMESPACE_ID)))
                    .collect(Collectors.toList());
            if (!local.isEmpty()) {
                instances = local;
            }
        }
        return instances.get(ThreadLocalRandom.current().nextInt(instances.size()));
    }
}
