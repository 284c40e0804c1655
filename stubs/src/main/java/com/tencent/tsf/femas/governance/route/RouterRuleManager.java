package com.tencent.tsf.femas.governance.route;

/*
 * Stand-in for the femas framework's RouterRuleManager (femas-governance): the route rules of each
 * service, as the rule subscriptions last gave them.
 */

import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.governance.route.entity.RouteRuleGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RouterRuleManager {

    private static final Map<Service, RouteRuleGroup> RULES = new ConcurrentHashMap<>();

    public static RouteRuleGroup getRouteRuleGroup(Service service) {
        return RULES.get(service);
    }

    /**
     * Null removes the service's rules.
     */
    public static void refreshRouteRule(Service service, RouteRuleGroup routeRuleGroup) {
        if (routeRuleGroup == null) {
            RULES.remove(service);
        } else {
            RULES.put(service, routeRuleGroup);
        }
    }
}
