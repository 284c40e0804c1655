package com.tencent.tsf.atom.adaptor.tsf.governance.loadbalance;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.atom.governance.loadbalance.LoadbalancerManager;
import com.tencent.tsf.femas.common.entity.Service;

public class TsfLoadBalancerHandler {

	/**
	 * Whether calls from the service's namespace prefer instances of that namespace: KV
	 * "affinity/&lt;namespace&gt;/data" holds {"affinity": true|false}.
	 */
	public static void subscribeLoadBalanceAffinityConfig(Service service) {
		String key = "affinity/" + service.getNamespace() + "/data";
		TsfGovernanceConfig.subscribe(key, values -> LoadbalancerManager.refreshNamespaceAffinity(service.getNamespace(),
				values.containsKey(key) && TsfGovernanceConfig.parse(values.get(key), Affinity.class).affinity));
	}

	private static class Affinity {
		boolean affinity;
	}
}
