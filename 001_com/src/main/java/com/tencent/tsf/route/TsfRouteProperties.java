package com.tencent.tsf.route;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Route configuration properties.
 */
@ConfigurationProperties(prefix = "tsf.route")
public class TsfRouteProperties {

    /**
     * Whether to enable route rules. The default is true.
     */
    @Value("${tsf_route_enabled:true}")
    private boolean enabled;
    /**
     * Whether to enable namespace affinity. The default is true.
     */
    @Value("${tsf_route_namespace_affinity_enabled:true}")
    private boolean namespaceAffinityEnabled;
    /**
     * Whether to enable region affinity. The default is true.
     */
    @Value("${tsf_route_region_affinity_enabled:true}")
    private boolean regionAffinityEnabled;
    /**
     * Whether to enable zone affinity. The default is true.
     */
    @Value("${tsf_route_zone_affinity_enabled:true}")
    private boolean zoneAffinityEnabled;
    @Value("${tsf_route_metadata_aware_enabled:true}")
    private boolean metadataAwareEnabled;

    /**
     * Each flag defaults to true when its key is absent.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNamespaceAffinityEnabled() {
        return namespaceAffinityEnabled;
    }

    public void setNamespaceAffinityEnabled(boolean namespaceAffinityEnabled) {
        this.namespaceAffinityEnabled = namespaceAffinityEnabled;
    }

    public boolean isRegionAffinityEnabled() {
        return regionAffinityEnabled;
    }

    public void setRegionAffinityEnabled(boolean regionAffinityEnabled) {
        this.regionAffinityEnabled = regionAffinityEnabled;
    }

    public boolean isZoneAffinityEnabled() {
        return zoneAffinityEnabled;
    }

    public void setZoneAffinityEnabled(boolean zoneAffinityEnabled) {
        this.zoneAffinityEnabled = zoneAffinityEnabled;
    }

    public boolean isMetadataAwareEnabled() {
        return metadataAwareEnabled;
    }

    public void setMetadataAwareEnabled(boolean metadataAwareEnabled) {
        this.metadataAwareEnabled = metadataAwareEnabled;
    }
}
