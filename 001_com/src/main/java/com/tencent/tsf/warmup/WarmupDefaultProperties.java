/*
 * Spring Boot binds the tsf.warmup.* settings onto these fields. Defaults: warm-up off, 120
 * seconds, curvature 2, protection on. For example, tsf.warmup.warmup-time=60 halves the warm-up
 * window.
 */
package com.tencent.tsf.warmup;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The warm-up setting of instances whose group has none in Consul KV (warmup/&lt;namespace&gt;/).
 */
@ConfigurationProperties(prefix = "tsf.warmup")
public class WarmupDefaultProperties {

    private boolean enabled = false;

    /**
     * Seconds.
     */
    private int warmupTime = 120;

    /**
     * The exponent of the warm-up share curve described on WarmupSetting.
     */
    private int curvature = 2;

    private boolean enabledProtection = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getWarmupTime() {
        return warmupTime;
    }

    public void setWarmupTime(int warmupTime) {
        this.warmupTime = warmupTime;
    }

    public int getCurvature() {
        return curvature;
    }

    public void setCurvature(int curvature) {
        this.curvature = curvature;
    }

    public boolean isEnabledProtection() {
        return enabledProtection;
    }

    public void setEnabledProtection(boolean enabledProtection) {
        this.enabledProtection = enabledProtection;
    }
}
