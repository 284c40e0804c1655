package com.tencent.tsf.femas.governance.circuitbreaker;

/*
 * Stand-in for the femas framework's isolation levels (femas-governance): what one circuit breaker
 * covers, a whole service, one of its APIs or one of its instances.
 */
public enum FemasCircuitBreakerIsolationLevelEnum {
    SERVICE,
    API,
    INSTANCE
}
