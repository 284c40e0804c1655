/*
 * Supplies the femas circuit-breaker layer with a generator that turns a rejection message into a
 * TsfCircuitBreakerException.
 */
package com.tencent.tsf.instrumentation;

import com.tencent.tsf.femas.governance.circuitbreaker.ICircuitBreakerExceptionGenerator;

import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;

public class TsfCircuitBreakerExceptionGenerator implements ICircuitBreakerExceptionGenerator {
    @Override
    public RuntimeException getCircuitBreakerException(String msg) {
        return new TsfCircuitBreakerException(msg);
    }
}
