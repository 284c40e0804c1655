package com.tencent.tsf.femas.governance.ratelimit;

/*
 * Stand-in for the femas framework's RateLimiter plugin interface (femas-governance): the rate
 * limiter of one service, supplied by an adaptor.
 */
public interface RateLimiter {

    /**
     * Whether one more call may pass now.
     */
    boolean acquire();
}
