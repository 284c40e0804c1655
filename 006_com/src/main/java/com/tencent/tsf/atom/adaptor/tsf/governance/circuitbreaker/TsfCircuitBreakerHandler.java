/*
 * Keeps one service's circuit breaker rule in CircuitBreakerService up to date from Consul through
 * TsfGovernanceConfig.
 */
package com.tencent.tsf.atom.adaptor.tsf.governance.circuitbreaker;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.governance.circuitbreaker.CircuitBreakerRule;
import com.tencent.tsf.femas.governance.circuitbreaker.service.CircuitBreakerService;

public class TsfCircuitBreakerHandler {

	/**
	 * The circuit breaker rule for calls to the service, from KV
	 * "circuitbreaker/&lt;namespace&gt;/&lt;service&gt;/data" (a CircuitBreakerRule as JSON).
	 */
	public static void subscribeCircuitBreakerConfig(Service service) {
		String key = TsfGovernanceConfig.key("circuitbreaker", service.getNamespace(), service.getName());
		// The prefix query can return longer keys that start with this one, so only the exact key
		// counts, and without it the rule is refreshed to null. A second call for the same service
		// adds no consumer.
		TsfGovernanceConfig.subscribe(key, values -> CircuitBreakerService.getInstance().refreshCircuitBreakerRule(service,
				values.containsKey(key) ? TsfGovernanceConfig.parse(values.get(key), CircuitBreakerRule.class) : null));
	}
}
