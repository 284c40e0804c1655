/*
 * Keeps a TsfCoreContext per thread in a plain ThreadLocal and creates an empty non-live one on
 * first get, so other threads don't see it.
 */
package org.springframework.tsf.core.context;

public class TsfCustomMetadataHolder {

    static final ThreadLocal<TsfCoreContext> CONTEXTS = new ThreadLocal<>();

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
