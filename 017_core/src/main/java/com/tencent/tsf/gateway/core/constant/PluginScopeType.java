package com.tencent.tsf.gateway.core.constant;

/**
 * What a plugin instance is bound to: a whole group or one API.
 */
public enum PluginScopeType {

    GROUP("group"),

    API("api");

    private final String scopeType;

    PluginScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getScopeType() {
        return scopeType;
    }
}
