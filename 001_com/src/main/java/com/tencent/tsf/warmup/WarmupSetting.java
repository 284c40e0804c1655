package com.tencent.tsf.warmup;

/**
 * How an instance warms up: for warmupTime seconds after it starts it gets a share of the calls
 * that grows with its uptime, (uptime / warmupTime) ^ curvature; with protection on, every instance
 * gets an equal share while more than half of them are warming up.
 */
public class WarmupSetting {

    private boolean enabled;

    private int warmupTime;

    private int curvature;

    private boolean enabledProtection;

    public WarmupSetting() {
    }

    public WarmupSetting(boolean enabled, int warmupTime, int curvature, boolean enabledProtection) {
        this.enabled = enabled;
        this.warmupTime = warmupTime;
        this.curvature = curvature;
        this.enabledProtection = enabledProtection;
    }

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

    @Override
    public String toString() {
        return "WarmupSetting{enabled=" + enabled + ", warmupTime=" + warmupTime + ", curvature=" + curvature
                + ", enabledProtection=" + enabledProtection + '}';
    }
}
