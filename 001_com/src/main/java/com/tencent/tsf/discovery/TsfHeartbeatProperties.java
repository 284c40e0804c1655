package com.tencent.tsf.discovery;

import org.joda.time.Period;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The TTL check that registration gives the service, and how often the heartbeat passes it.
 */
@ConfigurationProperties("tsf.discovery.heartbeat")
public class TsfHeartbeatProperties {

    /**
     * Whether the service gets a TTL check kept passing by heartbeats. The default is true.
     */
    private boolean enabled = true;

    /**
     * TTL of the check in seconds; at least 2, so that a heartbeat fits before it ends.
     */
    private int ttlValue = 30;

    /**
     * Two thirds of the TTL, but at least one second and at most one second short of the TTL:
     * a TTL of 30 s gives 20 s, a TTL of 2 s gives 1 s.
     */
    public Period computeHearbeatInterval() {
        double interval = Math.min(ttlValue - 1, Math.max(ttlValue * 2.0 / 3.0, 1));
        return new Period(Math.round(1000 * interval));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTtlValue() {
        return ttlValue;
    }

    public void setTtlValue(int ttlValue) {
        this.ttlValue = ttlValue;
    }
}
