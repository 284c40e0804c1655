package com.tencent.tsf.femas.governance.circuitbreaker;

/*
 * Stand-in for the femas framework's CircuitBreakerExceptionManager (femas-governance): the
 * generator an integration (e.g. the SDK's TsfCircuitBreakerExceptionGenerator) set, else one that
 * gives an IllegalStateException.
 */
public class CircuitBreakerExceptionManager {

    private static volatile ICircuitBreakerExceptionGenerator circuitBreakerExceptionGenerator = IllegalStateException::new;

    public static ICircuitBreakerExceptionGenerator getCircuitBreakerExceptionGenerator() {
        return circuitBreakerExceptionGenerator;
    }

    public static void setCircuitBreakerExceptionGenerator(ICircuitBreakerExceptionGenerator generator) {
        circuitBreakerExceptionGenerator = generator;
    }
}
