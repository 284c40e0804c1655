package com.tencent.tsf.femas.governance.circuitbreaker;

/*
 * Stand-in for the femas framework's ICircuitBreakerService (femas-governance).
 */

import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.Set;

public interface ICircuitBreakerService {

    /**
     * The instances of the request's target service whose breakers are open.
     */
    Set<ServiceInstance> getOpenInstances(Request request);

    /**
     * Whether the request may be sent: false while the breaker that covers it is open.
     */
    boolean tryAcquirePermission(Request request);

    FemasCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(Service service);

    void handleSuccessfulServiceRequest(Request request, long duration);

    void handleFailedServiceRequest(Request request, long duration, Throwable throwable);
}
