package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One argument of a plugin instance: a property name of the plugin's class and its value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginArgInfo {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
