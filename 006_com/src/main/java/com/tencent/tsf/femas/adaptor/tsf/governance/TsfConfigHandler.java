package com.tencent.tsf.femas.adaptor.tsf.governance;

import com.tencent.tsf.atom.adaptor.tsf.governance.circuitbreaker.TsfCircuitBreakerHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.lane.TsfLaneHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.loadbalance.TsfLoadBalancerHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.ratelimiter.TsfRateLimiterHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.router.TsfRouterHandler;
import com.tencent.tsf.femas.common.annotation.AdaptorComponent;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.governance.plugin.config.ConfigHandler;
import com.tencent.tsf.femas.governance.plugin.config.enums.ConfigHandlerTypeEnum;

/**
 * Reads the governance rules from Consul KV, in the layout the Dubbo extensions read them in
 * (TsfGovernanceConfig): the route rules of the namespace, the circuit breaker and rate-limit rules
 * of the service, the lanes, and the route affinity of this service's namespace.
 */
@AdaptorComponent
public class TsfConfigHandler implements ConfigHandler {

    @Override
    public void subscribeServiceConfig(String type, Service service) {
        if (ConfigHandlerTypeEnum.CIRCUIT_BREAKER.getType().equals(type)) {
            TsfCircuitBreakerHandler.subscribeCircuitBreakerConfig(service);
        } else if (ConfigHandlerTypeEnum.LANE.getType().equals(type)) {
            TsfLaneHandler.subscribeLaneConfig();
            TsfLaneHandler.subscribeLaneRuleConfig();
        } else if (ConfigHandlerTypeEnum.ROUTER.getType().equals(type)) {
            TsfRouterHandler.subscribeNamespaceRouteConfig(service.getNamespace());
        } else if (ConfigHandlerTypeEnum.LOAD_BALANCER.getType().equals(type)) {
            TsfLoadBalancerHandler.subscribeLoadBalanceAffinityConfig(new Service(Context.getSystemTag("namespace.id"), service.getName()));
        } else if (ConfigHandlerTypeEnum.RATE_LIMIT.getType().equals(type)) {
            TsfRateLimiterHandler.subscribeRateLimiterConfig(service);
        }
    }
}
