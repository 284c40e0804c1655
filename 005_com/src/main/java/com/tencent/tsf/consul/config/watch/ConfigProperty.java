package com.tencent.tsf.consul.config.watch;

/**
 * One config key and its value at one time.
 */
public class ConfigProperty {

    private final String key;

    private final Object value;

    public ConfigProperty(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
