package com.tencent.tsf.atom.adaptor.tsf.governance.router;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.governance.route.RouterRuleManager;
import com.tencent.tsf.femas.governance.route.entity.RouteRuleGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TsfRouterHandler {

	/**
	 * The route rules of every service of the namespace: KV "route/&lt;namespace&gt;/&lt;service&gt;/data"
	 * holds a service's RouteRuleGroup as JSON (service __TSF_ALL_SERVICES__: for all services).
	 */
	public static void subscribeNamespaceRouteConfig(String namespaceId) {
		String prefix = "route/" + namespaceId + "/";
		Set<Service> known = new HashSet<>();
		TsfGovernanceConfig.subscribe(prefix, values -> {
			Set<Service> current = new HashSet<>();
			for (Map.Entry<String, String> value : values.entrySet()) {
				String[] path = value.getKey().substring(prefix.length()).split("/");
				if (path.length == 2 && "data".equals(path[1])) {
					Service service = new Service(namespaceId, path[0]);
					current.add(service);
					RouterRuleManager.refreshRouteRule(service, TsfGovernanceConfig.parse(value.getValue(), RouteRuleGroup.class));
				}
			}
			known.removeAll(current);
			known.forEach(service -> RouterRuleManager.refreshRouteRule(service, null));
			known.clear();
			known.addAll(current);
		});
	}
}
