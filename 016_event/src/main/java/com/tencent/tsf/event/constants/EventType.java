/*
 * String names for the rate-limit and circuit-breaker event kinds.
 */
package com.tencent.tsf.event.constants;

public interface EventType {

    String RATE_LIMIT = "ratelimit";

    String CIRCUIT_BREAKER = "circuit_breaker";

}
