/*
 * Logs the old and new value each time the greeting config key changes.
 */
package com.tencent.tsf.example.provider;

import com.tencent.tsf.consul.config.watch.ConfigChangeCallback;
import com.tencent.tsf.consul.config.watch.ConfigChangeListener;
import com.tencent.tsf.consul.config.watch.ConfigProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each change of the greeting key in Consul KV.
 */
@ConfigChangeListener("greeting")
public class GreetingChangeListener implements ConfigChangeCallback {

    private static final Logger log = LoggerFactory.getLogger(GreetingChangeListener.class);

    @Override
    public void callback(ConfigProperty oldProperty, ConfigProperty newProperty) {
        // Both properties are read through getValue, so the log shows the full change as old ->
        // new.
        log.info("greeting changed: {} -> {}", oldProperty.getValue(), newProperty.getValue());
    }
}
