package com.tencent.tsf.warmup;

/**
 * The warm-up setting of one deployment group, as kept in Consul KV under
 * warmup/&lt;namespaceId&gt;/&lt;groupId&gt;/...: whether new instances warm up, over how many
 * seconds, the curvature of the weight curve, and whether warm-up stops when too many instances
 * are warming at once.
 */
public class WarmupSetting {

    private boolean enabled;

    private int warmupTime;

    private int curvature;

    private boolean enabledProtection;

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
