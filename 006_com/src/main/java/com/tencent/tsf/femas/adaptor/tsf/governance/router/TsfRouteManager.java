/*
 * Holds process-wide static on/off switches for routing, for namespace, region and zone affinity,
 * and for consumer metadata awareness, all starting as true. Each switch is changed only through
 * its own static setter and read through its getter. The class keeps no other state and does not
 * consult the flags itself. Any code that calls a setter changes the value for every later reader
 * in the same class loader, because nothing here is scoped per request or per service.
 */
package com.tencent.tsf.femas.adaptor.tsf.governance.router;

/**
 * tsf路由管理
 */
public class TsfRouteManager {
    /**
     * 路由规则开关
     * 默认打开
     */
    private static boolean enabled = true;

    /**
     * 名字空间亲和性开关
     */
    private static boolean namespaceAffinityEnabled = true;

    /**
     * region 亲和性开关
     */
    private static boolean regionAffinityEnabled = true;

    /**
     * zone 亲和性开关
     */
    private static boolean zoneAffinityEnabled = true;

    /**
     * 消费端 metadata 有效性开关
     */
    private static boolean metadataAwareEnabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        TsfRouteManager.enabled = enabled;
    }

    public static boolean isNamespaceAffinityEnabled() {
        return namespaceAffinityEnabled;
    }

    public static void setNamespaceAffinityEnabled(boolean namespaceAffinityEnabled) {
        TsfRouteManager.namespaceAffinityEnabled = namespaceAffinityEnabled;
    }

    public static boolean isRegionAffinityEnabled() {
        return regionAffinityEnabled;
    }

    public static void setRegionAffinityEnabled(boolean regionAffinityEnabled) {
        TsfRouteManager.regionAffinityEnabled = regionAffinityEnabled;
    }

    public static boolean isZoneAffinityEnabled() {
        return zoneAffinityEnabled;
    }

    public static void setZoneAffinityEnabled(boolean zoneAffinityEnabled) {
        TsfRouteManager.zoneAffinityEnabled = zoneAffinityEnabled;
    }

    public static boolean isMetadataAwareEnabled() {
        return metadataAwareEnabled;
    }

    public static void setMetadataAwareEnabled(boolean metadataAwareEnabled) {
        TsfRouteManager.metadataAwareEnabled = metadataAwareEnabled;
    }
}
