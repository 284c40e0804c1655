package com.tencent.tsf.femas.governance.circuitbreaker;

/*
 * Stand-in for the femas framework's ICircuitBreakerExceptionGenerator (femas-governance): the
 * exception a call refused by an open circuit breaker fails with.
 */
public interface ICircuitBreakerExceptionGenerator {

    RuntimeException getCircuitBreakerException(String msg);
}
