/*
 * Keeps a TsfCoreContext in a CrossThreadLocal and creates an empty one on first get; objects it
 * creates are not live, so their setters don't touch the adaptor context.
 */
package org.springframework.tsf.core.context;

import org.springframework.tsf.core.thread.CrossThreadLocal;

public class TsfCrossContextHolder {

    static final CrossThreadLocal<TsfCoreContext> CONTEXTS = new CrossThreadLocal<>();

    public static TsfCoreContext get() {
        if (null == CONTEXTS.get()) {
            CONTEXTS.set(new TsfCoreContext());
        }
        return CONTEXTS.get();
    }

    public static void set(TsfCoreContext tsfCoreContext) {
        CONTEXTS.set(tsfCoreContext);
    }

    public static void remove() {
        CONTEXTS.remove();
    }
}
