package com.tencent.tsf.femas.governance.circuitbreaker;

/*
 * Stand-in for the femas framework's circuit breaker rule (femas-governance): a breaker opens when,
 * over at least minimumNumberOfCalls calls, failureRateThreshold percent or more failed; it lets a
 * trial call through after waitDurationInOpenState milliseconds.
 */
public class CircuitBreakerRule {

    private FemasCircuitBreakerIsolationLevelEnum isolationLevel = FemasCircuitBreakerIsolationLevelEnum.SERVICE;

    private int failureRateThreshold = 50;

    private int minimumNumberOfCalls = 10;

    private long waitDurationInOpenState = 60000;

    public FemasCircuitBreakerIsolationLevelEnum getIsolationLevel() {
        return isolationLevel;
    }

    public int getFailureRateThreshold() {
        return failureRateThreshold;
    }

    public int getMinimumNumberOfCalls() {
        return minimumNumberOfCalls;
    }

    public long getWaitDurationInOpenState() {
        return waitDurationInOpenState;
    }
}
