package com.tencent.tsf.discovery.cache;

import java.io.File;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The disk cache of discovery responses: one file per service under filePath.
 */
@ConfigurationProperties("tsf.discovery.cache")
public class TsfDiscoveryCacheProperties {

    /**
     * Whether responses are written to and read from the cache. The default is false.
     */
    private boolean enabled = false;

    /**
     * Whether a response is written on the caller's thread rather than in the background.
     */
    private boolean sync = false;

    /**
     * Milliseconds after which a cached response is dropped; a day by default.
     */
    private long expirationTime = 24 * 60 * 60 * 1000L;

    /**
     * Directory of the cache files.
     */
    private String filePath = System.getProperty("user.home") + File.separator + "tsf" + File.separator + "discovery-cache";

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

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
