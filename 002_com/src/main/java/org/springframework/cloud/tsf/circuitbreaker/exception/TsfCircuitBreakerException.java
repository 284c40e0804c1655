package org.springframework.cloud.tsf.circuitbreaker.exception;

/**
 * A call refused because the circuit breaker that covers it is open.
 */
public class TsfCircuitBreakerException extends RuntimeException {

    public TsfCircuitBreakerException(String message) {
        super(message);
    }
}
