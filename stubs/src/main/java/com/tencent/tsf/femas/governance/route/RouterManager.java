package com.tencent.tsf.femas.governance.route;

/*
 * Stand-in for the femas framework's RouterManager (femas-governance): narrows a service's
 * instances by its route rules.
 */

import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.tag.engine.TagEngine;
import com.tencent.tsf.femas.governance.route.entity.RouteDest;
import com.tencent.tsf.femas.governance.route.entity.RouteRule;
import com.tencent.tsf.femas.governance.route.entity.RouteRuleGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public class RouterManager {

    /**
     * The service name under which rules for every service of a namespace are kept.
     */
    public static final String ALL_SERVICES = "__TSF_ALL_SERVICES__";

    /**
     * The rules of the service, else those of its namespace, are tried in order; the first whose
     * tag rule holds for the current call (or that has none) decides. Its destinations that have
     * instances are chosen by weight, and the instances of the chosen one are returned: none when
     * no destination has any. Without a matching rule all instances are returned.
     */
    public static List<ServiceInstance> route(Service service, List<ServiceInstance> instances) {
        RouteRuleGroup group = RouterRuleManager.getRouteRuleGroup(service);
        if (group == null || group.getRuleList().isEmpty()) {
            group = RouterRuleManager.getRouteRuleGroup(new Service(service.getNamespace(), ALL_SERVICES));
        }
        if (group == null) {
            return instances;
        }
        for (RouteRule rule : group.getRuleList()) {
            if (rule.getTagRule() == null || TagEngine.checkRuleHitByCurrentTags(rule.getTagRule())) {
                return routeToDest(rule, instances);
            }
        }
        return instances;
    }

    private static List<ServiceInstance> routeToDest(RouteRule rule, List<ServiceInstance> instances) {
        Map<RouteDest, List<ServiceInstance>> candidates = new LinkedHashMap<>();
        int totalWeight = 0;
        for (RouteDest dest : rule.getDestList()) {
            List<ServiceInstance> matched = instances.stream()
                    .filter(instance -> TagEngine.checkRuleHit(dest.getDestItemList(), instance.getAllMetadata()::get))
                    .collect(Collectors.toList());
            if (!matched.isEmpty() && dest.getDestWeight() > 0) {
                candidates.put(dest, matched);
                totalWeight += dest.getDestWeight();
            }
        }
        if (candidates.isEmpty()) {
            return new ArrayList<>();
        }
        int random = ThreadLocalRandom.current().nextInt(totalWeight);
        List<ServiceInstance> chosen = null;
        for (Map.Entry<RouteDest, List<ServiceInstance>> candidate : candidates.entrySet()) {
            chosen = candidate.getValue();
            random -= candidate.getKey().getDestWeight();
            if (random < 0) {
                break;
            }
        }
        return chosen;
    }
}
