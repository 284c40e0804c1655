/*
 * Keeps one TsfTracingContext per thread, created on the first get(). The inheritable ThreadLocal
 * gives a child thread its parent's same context object, not a copy; remove() drops it.
 */
package com.tencent.tsf.sleuth.context;

public class TsfTracingContextHolder {

    private TsfTracingContextHolder() {
    }

    private static ThreadLocal<TsfTracingContext> CONTEXTS = new InheritableThreadLocal<>();

    public static TsfTracingContext get() {
        if (null == CONTEXTS.get()) {
            CONTEXTS.set(new TsfTracingContext());
        }
        return CONTEXTS.get();
    }

    public static void set(TsfTracingContext context) {
        CONTEXTS.set(context);
    }

    public static void remove() {
        CONTEXTS.remove();
    }
}
