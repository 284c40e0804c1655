package com.tencent.tsf.femas.governance.config;

/*
 * Stand-in for the femas framework's FemasPluginContext (femas-governance): the governance plugins
 * in use.
 */

import com.tencent.tsf.femas.governance.circuitbreaker.ICircuitBreakerService;
import com.tencent.tsf.femas.governance.circuitbreaker.service.CircuitBreakerService;

import java.util.Collections;
import java.util.List;

public class FemasPluginContext {

    public static List<ICircuitBreakerService> getCircuitBreakers() {
        return Collections.singletonList(CircuitBreakerService.getInstance());
    }
}
