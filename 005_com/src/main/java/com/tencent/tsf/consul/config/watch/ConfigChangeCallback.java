package com.tencent.tsf.consul.config.watch;

/**
 * Called with the old and the new value of a changed config key; a value is null where the key was added or
 * removed. The bean also carries {@link ConfigChangeListener}.
 */
public interface ConfigChangeCallback {

    void callback(ConfigProperty oldProperty, ConfigProperty newProperty);
}
