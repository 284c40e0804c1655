/*
 * Keeps a per-thread chain of the Stat currently being recorded, where each context links to the
 * one that was current when it was pushed. push makes a new context current unless an equal Stat
 * already is. close pops the current context and each auto-closing ancestor, passing each Stat to
 * a callback, and stops at the first ancestor that does not auto-close, which becomes current
 * again.
 */
package com.tencent.tsf.atom.monitor.invocation;

import com.tencent.tsf.atom.monitor.Stat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvocationStatContextHolder {

    private static final Logger logger = LoggerFactory.getLogger(InvocationStatContextHolder.class);
    private static final ThreadLocal<InvocationStatContext> CURRENT_INVOCATION_STAT = new ThreadLocal<>();

    static boolean isHolding() {
        return CURRENT_INVOCATION_STAT.get() != null;
    }

    static Stat getCurrentInvocationStat() {
        return isHolding() ? CURRENT_INVOCATION_STAT.get().invocationStat : null;
    }

    static void setCurrentInvocationStat(Stat invocationStat) {
        logger.debug("Setting current invocation stat :" + invocationStat);
        push(invocationStat, true);
    }

    static void push(Stat invocationStat, boolean autoClose) {
        // Pushing a Stat equal to the current one is a no-op, so the same Stat never stacks on
        // itself.
        if (isCurrent(invocationStat)) {
            return;
        }
        CURRENT_INVOCATION_STAT.set(new InvocationStatContext(invocationStat, autoClose));
    }

    private static boolean isCurrent(Stat invocationStat) {
        // A null Stat is never treated as current, so pushing null adds a new context.
        if (invocationStat == null || CURRENT_INVOCATION_STAT.get() == null) {
            return false;
        }
        return invocationStat.equals(CURRENT_INVOCATION_STAT.get().invocationStat);
    }

    static void removeCurrentInvocationStat() {
        CURRENT_INVOCATION_STAT.remove();
    }

    static void close(InvocationStatFunction invocationStatFunction) {
        InvocationStatContext current = CURRENT_INVOCATION_STAT.get();
        // The thread-local is cleared first, so if every popped context auto-closes, the thread
        // ends with nothing held.
        CURRENT_INVOCATION_STAT.remove();
        //依次处理自动关闭的上下文，遇到非自动关闭的父上下文时将其恢复为当前上下文
        while (current != null) {
            // The current context is handed to the callback whatever its own autoClose flag is.
            // E.g. with A(false) under B(true) under C(true), close calls the callback for C and
            // then B, and leaves A current.
            invocationStatFunction.apply(current != null ? current.invocationStat : null);
            current = current.parent;
            // A context that does not auto-close stops the unwinding and is restored as current
            // without being passed to the callback.
            if (current != null && !current.autoClose) {
                CURRENT_INVOCATION_STAT.set(current);
                current = null;
            }
        }
    }

    static void close() {
        // Unwinds exactly like the callback version but discards the popped Stats.
        close(new NoOpFunction());
    }

    interface InvocationStatFunction {
        void apply(Stat invocationStat);
    }

    private static class InvocationStatContext {
        final Stat invocationStat;
        final InvocationStatContext parent;
        final boolean autoClose;

        public InvocationStatContext(Stat invocationStat, boolean autoClose) {
            this.invocationStat = invocationStat;
            this.autoClose = autoClose;
            // The parent is read from the thread-local at construction time, so a context must be
            // built on the thread that will own it and before it is set as current.
            parent = CURRENT_INVOCATION_STAT.get();
        }
    }

    private static class NoOpFunction implements InvocationStatFunction {
        @Override
        public void apply(Stat invocationStat) {
        }
    }
}
