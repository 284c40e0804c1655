package com.tencent.tsf.unit.core;

/*
 * Stand-in for the unit-core library's TencentUnitManager: whether unit (cloud space) routing is on
 * for this process and how it is set up. It is off until the unit routing set-up turns it on.
 */

import com.tencent.tsf.unit.core.callback.UnitArchCallback;
import com.tencent.tsf.unit.core.callback.UnitRuleCallback;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class TencentUnitManager {

    private static volatile boolean enable;

    private static volatile boolean contextPassingThroughEnabled;

    private static final Set<String> GRAY_UNIT_HEADER_KEYS = new CopyOnWriteArraySet<>();

    private static final List<UnitArchCallback> ARCH_CALLBACKS = new CopyOnWriteArrayList<>();

    private static final List<UnitRuleCallback> RULE_CALLBACKS = new CopyOnWriteArrayList<>();

    public static boolean isEnable() {
        return enable;
    }

    /**
     * Turns unit routing on for this process.
     */
    public static void enable() {
        enable = true;
    }

    public static boolean isContextPassingThroughEnabled() {
        return contextPassingThroughEnabled;
    }

    /**
     * Request headers that carry gray-release user attributes.
     */
    public static Set<String> getGrayUnitHeaderKey() {
        return GRAY_UNIT_HEADER_KEYS;
    }

    /**
     * Whether the namespace is this process's own, as the platform names it in {@code tsf_namespace_id}.
     */
    public static boolean checkLocalNamespace(String namespaceId) {
        return namespaceId.equals(System.getProperty("tsf_namespace_id", System.getenv("tsf_namespace_id")));
    }

    /**
     * The request header that carries the customer identifier units are chosen by.
     */
    public static String getRouterIdentifierHeader() {
        return "CloudSpaceCustomerIdentifier";
    }

    /**
     * Told when the unit layout changes.
     */
    public static void addArchCallback(UnitArchCallback callback) {
        ARCH_CALLBACKS.add(callback);
    }

    /**
     * Told when the unit rules change.
     */
    public static void addRuleCallback(UnitRuleCallback callback) {
        RULE_CALLBACKS.add(callback);
    }
}
