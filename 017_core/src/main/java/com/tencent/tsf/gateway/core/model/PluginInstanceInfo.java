/*
 * Groups the plugin details bound to one scope, read from JSON with unknown properties ignored.
 * The scope type and value are free text that this class does not check.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The plugins bound to a group or an API (scopeType group or api, scopeValue its id).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginInstanceInfo {

    private String scopeType;
    private String scopeValue;
    /**
     * The list keeps its order and any duplicates and may be null; PluginDetail compares by id, so
     * a set built from it would keep one entry per id.
     */
    private List<PluginDetail> pluginDetails;

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getScopeValue() {
        return scopeValue;
    }

    public void setScopeValue(String scopeValue) {
        this.scopeValue = scopeValue;
    }

    public List<PluginDetail> getPluginDetails() {
        return pluginDetails;
    }

    public void setPluginDetails(List<PluginDetail> pluginDetails) {
        this.pluginDetails = pluginDetails;
    }
}
