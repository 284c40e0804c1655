/*
 * Attaches a TsfRateLimiter to a service in RateLimiterManager and keeps its rules in step with
 * Consul.
 */
package com.tencent.tsf.atom.adaptor.tsf.governance.ratelimiter;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.adaptor.tsf.governance.ratelimiter.TsfRateLimiter;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiterManager;

import java.util.Arrays;
import java.util.Collections;

public class TsfRateLimiterHandler {

	/**
	 * The service gets a TsfRateLimiter in RateLimiterManager, whose rules come from KV
	 * "ratelimit/&lt;namespace&gt;/&lt;service&gt;/data" (a JSON array of TsfRateLimiter.Rule); no rules, no
	 * limit.
	 */
	public static void subscribeRateLimiterConfig(Service service) {
		// Creates the limiter only when none is registered, so a later call reuses the registered
		// one.
		if (RateLimiterManager.getRateLimiter(service) == null) {
			RateLimiterManager.refreshRateLimiter(service, new TsfRateLimiter());
		}
		TsfRateLimiter rateLimiter = (TsfRateLimiter) RateLimiterManager.getRateLimiter(service);
		String key = TsfGovernanceConfig.key("ratelimit", service.getNamespace(), service.getName());
		// The consumer holds this limiter instance and replaces its whole rule list on each read,
		// and a missing key gives an empty list. subscribe ignores a repeated key, so only the
		// first call's consumer runs.
		TsfGovernanceConfig.subscribe(key, values -> rateLimiter.setRules(values.containsKey(key)
				? Arrays.asList(TsfGovernanceConfig.parse(values.get(key), TsfRateLimiter.Rule[].class))
				: Collections.emptyList()));
	}
}
