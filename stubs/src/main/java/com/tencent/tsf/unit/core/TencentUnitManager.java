package com.tencent.tsf.unit.core;

/*
 * Stand-in for the unit-core library's TencentUnitManager: whether unit (cloud space) routing is on
 * for this process and how it is set up. It is off until the unit routing set-up turns it on.
 */

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TencentUnitManager {

    private static volatile boolean enable;

    private static volatile boolean contextPassingThroughEnabled;

    private static final Set<String> GRAY_UNIT_HEADER_KEYS = new CopyOnWriteArraySet<>();

    public static boolean isEnable() {
        return enable;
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
}
