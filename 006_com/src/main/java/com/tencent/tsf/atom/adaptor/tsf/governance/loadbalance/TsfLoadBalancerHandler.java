package com.tencent.tsf.atom.adaptor.tsf.governance.loadbalance;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity.RouteAffinity;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity.TsfRouteAffinityManager;
import com.tencent.tsf.femas.common.entity.Service;

public class TsfLoadBalancerHandler {

	/**
	 * Whether calls from the service's namespace prefer instances of that namespace: KV
	 * "affinity/&lt;namespace&gt;/data" holds {"affinity": true|false}; without it they do.
	 */
	public static void subscribeLoadBalanceAffinityConfig(Service service) {
		String key = "affinity/" + service.getNamespace() + "/data";
		TsfGovernanceConfig.subscribe(key, values -> TsfRouteAffinityManager.refreshAffinity(service.getNamespace(),
				values.containsKey(key) ? TsfGovernanceConfig.parse(values.get(key), RouteAffinity.class) : null));
	}
}
