package com.tencent.tsf.unit.core;

/*
 * Stand-in for the unit-core library's TencentUnitContext: the unit (cloud space) attributes of the
 * current request on this thread, by where they came from.
 */

import java.util.HashMap;
import java.util.Map;

public class TencentUnitContext {

    private static final ThreadLocal<UnitCompositeContextMap> CONTEXT = ThreadLocal.withInitial(UnitCompositeContextMap::new);

    public static UnitCompositeContextMap getCompositeContextMap() {
        return CONTEXT.get();
    }

    /**
     * Attributes the upstream service sent.
     */
    public static void putSourceTags(Map<String, String> tags) {
        CONTEXT.get().sourceContext.putAll(tags);
    }

    /**
     * Attributes this service passes on to the next one.
     */
    public static void putSystemTag(String key, String value) {
        CONTEXT.get().systemContext.put(key, value);
    }

    /**
     * A gray-release user attribute, found at the given position (e.g. a header) under the key.
     */
    public static void putGrayUserTag(String position, String key, String value) {
        CONTEXT.get().grayUserContext.put(position + "." + key, value);
    }

    public static void removeAll() {
        CONTEXT.remove();
    }

    public static class UnitCompositeContextMap {

        private final Map<String, String> sourceContext = new HashMap<>();

        private final Map<String, String> systemContext = new HashMap<>();

        private final Map<String, String> grayUserContext = new HashMap<>();

        /**
         * Where the unit rules send the current call: the target unit's namespace, or its gateway.
         */
        private final Map<String, Object> routeContext = new HashMap<>();

        public Map<String, String> getSystemContext() {
            return systemContext;
        }

        public Map<String, Object> getRouteContext() {
            return routeContext;
        }

        public Object getRouteTag(String key) {
            return routeContext.get(key);
        }

        public String getRouteStringTag(String key) {
            Object value = routeContext.get(key);
            return value == null ? null : String.valueOf(value);
        }

        public boolean containRouteTag(String key) {
            return routeContext.containsKey(key);
        }

        /**
         * Whether the call goes to the target unit's gateway, which routes it on.
         */
        public boolean isForwardToGateway() {
            return containRouteTag("CloudSpaceRouteGateway");
        }

        public boolean containTargetNamespaceId() {
            return containRouteTag("CloudSpaceRouteTargetNamespaceId");
        }

        @Override
        public String toString() {
            return "{source=" + sourceContext + ", system=" + systemContext + ", grayUser=" + grayUserContext
                    + ", route=" + routeContext + '}';
        }
    }
}
