package com.tencent.tsf.atom.governance.auth;

import com.tencent.tsf.atom.governance.auth.entity.AuthRule;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.tag.engine.TagEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether a call may reach a service, by the service's authorization rule.
 */
public class AuthorizationManager {

    private static final Map<Service, AuthRule> RULES = new ConcurrentHashMap<>();

    /**
     * Null removes the service's rule.
     */
    public static void refreshAuthRule(Service service, AuthRule rule) {
        if (rule == null) {
            RULES.remove(service);
        } else {
            RULES.put(service, rule);
        }
    }

    /**
     * True without a rule; else whether the current call's tags meet the rule (WHITE_LIST) or do
     * not (BLACK_LIST).
     */
    public static boolean authenticate(Service service) {
        AuthRule rule = RULES.get(service);
        if (rule == null) {
            return true;
        }
        boolean hit = TagEngine.checkRuleHitByCurrentTags(rule.getTagRule());
        return "BLACK_LIST".equals(rule.getType()) != hit;
    }
}
