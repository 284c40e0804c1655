package com.tencent.tsf.femas.governance.ratelimit;

/*
 * Stand-in for the femas framework's FallbackAcquire (femas-governance): whether a served call got
 * past its rate limiter, and the limiter's rules it was counted under.
 */

import java.util.List;

public class FallbackAcquire {

    private final boolean acquire;

    private final List<?> passRules;

    public FallbackAcquire(boolean acquire, List<?> passRules) {
        this.acquire = acquire;
        this.passRules = passRules;
    }

    public boolean isAcquire() {
        return acquire;
    }

    public List<?> getPassRules() {
        return passRules;
    }
}
