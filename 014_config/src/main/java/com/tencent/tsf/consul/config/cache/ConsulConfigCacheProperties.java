package com.tencent.tsf.consul.config.cache;

import java.io.File;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The local cache of the config read from Consul: one file per context under filePath.
 */
@ConfigurationProperties("spring.cloud.consul.config.cache")
public class ConsulConfigCacheProperties {

    private boolean enabled = true;

    /**
     * Write the cache on the reading thread rather than on the shared executor.
     */
    private boolean sync = true;

    private String filePath = System.getProperty("user.home") + File.separator + "tsf" + File.separator + "config-cache";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
