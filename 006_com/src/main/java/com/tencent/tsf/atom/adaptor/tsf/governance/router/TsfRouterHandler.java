/*
 * Subscribes to all route rules of a namespace under one prefix and mirrors them into
 * RouterRuleManager. Each read refreshes every service whose data key is present, and refreshes to
 * null the services from the last read that are gone. Before a group is handed over, destination
 * tags that carry a rewrite get their metadata value rebound as a RouteDestRewrite.
 */
package com.tencent.tsf.atom.adaptor.tsf.governance.router;

import com.google.gson.Gson;
import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RouteDestRewrite;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.tag.Tag;
import com.tencent.tsf.femas.governance.route.RouterRuleManager;
import com.tencent.tsf.femas.governance.route.entity.RouteDest;
import com.tencent.tsf.femas.governance.route.entity.RouteRule;
import com.tencent.tsf.femas.governance.route.entity.RouteRuleGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TsfRouterHandler {

	/**
	 * The destination tag field, and its metadata key, of a destination that rewrites the calls
	 * sent to it (metadata value: a RouteDestRewrite).
	 */
	public static final String DEST_REWRITE = "TSF_ROUTE_RULE_DEST_REWRITE";

	private static final Gson GSON = new Gson();

	/**
	 * The route rules of every service of the namespace: KV "route/&lt;namespace&gt;/&lt;service&gt;/data"
	 * holds a service's RouteRuleGroup as JSON (service __TSF_ALL_SERVICES__: for all services).
	 */
	public static void subscribeNamespaceRouteConfig(String namespaceId) {
		String prefix = "route/" + namespaceId + "/";
		// This set is shared across reads, and the calls never overlap, since the first runs
		// inside subscribe before the watcher thread starts.
		Set<Service> known = new HashSet<>();
		TsfGovernanceConfig.subscribe(prefix, values -> {
			Set<Service> current = new HashSet<>();
			for (Map.Entry<String, String> value : values.entrySet()) {
				// route/ns-1/order/data splits into order and data and is taken;
				// route/ns-1/order/x/data has three parts and is skipped.
				String[] path = value.getKey().substring(prefix.length()).split("/");
				if (path.length == 2 && "data".equals(path[1])) {
					Service service = new Service(namespaceId, path[0]);
					current.add(service);
					RouterRuleManager.refreshRouteRule(service, readDestRewrites(TsfGovernanceConfig.parse(value.getValue(), RouteRuleGroup.class)));
				}
			}
			// With known {a, b} and current {b, c}, a is cleared and known becomes {b, c}.
			known.removeAll(current);
			known.forEach(service -> RouterRuleManager.refreshRouteRule(service, null));
			known.clear();
			known.addAll(current);
		});
	}

	private static RouteRuleGroup readDestRewrites(RouteRuleGroup group) {
		for (RouteRule rule : group.getRuleList()) {
			for (RouteDest dest : rule.getDestList()) {
				if (dest.getDestItemList() == null) {
					continue;
				}
				for (Tag tag : dest.getDestItemList().getTags()) {
					// The metadata value holds what Gson built from the JSON; turning it into a
					// JSON tree and back binds it as a RouteDestRewrite, which replaces it in the
					// same map.
					Object rewrite = tag.getMetadata() == null ? null : tag.getMetadata().get(DEST_REWRITE);
					if (DEST_REWRITE.equals(tag.getTagField()) && rewrite != null) {
						tag.getMetadata().put(DEST_REWRITE, GSON.fromJson(GSON.toJsonTree(rewrite), RouteDestRewrite.class));
					}
				}
			}
		}
		return group;
	}
}
