/*
 * Picks one instance uniformly at random from the given list, and throws
 * AtomNoAvailableInstanceException when the list is null or empty.
 */
package com.tencent.tsf.atom.governance.loadbalance;

import com.tencent.tsf.atom.governance.loadbalance.exception.AtomNoAvailableInstanceException;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks one instance at random (namespace affinity is the router's, TsfRouter).
 */
public class LoadbalancerManager {

    public static ServiceInstance select(List<ServiceInstance> instances) {
        if (instances == null || instances.isEmpty()) {
            throw new AtomNoAvailableInstanceException("No available instance");
        }
        // nextInt(size) gives 0 to size-1, e.g. 0, 1 or 2 for three instances.
        return instances.get(ThreadLocalRandom.current().nextInt(instances.size()));
    }
}
