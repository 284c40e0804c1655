package com.tencent.tsf.femas.common.context;

/*
 * Stand-in for the femas framework's ErrorContextHolder (femas-common): the errors the governance
 * raised for the current call on this thread.
 */
public class ErrorContextHolder {

    private static final ThreadLocal<ErrorContextHolder> HOLDER = ThreadLocal.withInitial(ErrorContextHolder::new);

    private RuntimeException circuitBreakerError;

    public static ErrorContextHolder get() {
        return HOLDER.get();
    }

    public static void remove() {
        HOLDER.remove();
    }

    public void putCircuitBreakerError(RuntimeException circuitBreakerError) {
        this.circuitBreakerError = circuitBreakerError;
    }
}
