package com.tencent.tsf.async;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.springframework.tsf.core.context.TsfCrossThreadContext;

public class TsfCompletableFutureUtils {

    /**
     * Both methods pass the same supplier and consumer pair, so value-returning and void tasks get
     * the same context handling.
     */
    public static <U> CompletableFuture<U> supplyAsync(Supplier<U> supplier) {
        return com.tencent.polaris.threadlocal.cross.CompletableFutureUtils.supplyAsync(
                supplier, TsfCrossThreadContext.TSF_CROSS_THREAD_CONTEXT_SUPPLIER, TsfCrossThreadContext.TSF_CROSS_THREAD_CONTEXT_CONSUMER);
    }

    public static CompletableFuture<Void> runAsync(Runnable runnable) {
        return com.tencent.polaris.threadlocal.cross.CompletableFutureUtils.runAsync(runnable, TsfCrossThreadContext.TSF_CROSS_THREAD_CONTEXT_SUPPLIER, TsfCrossThreadContext.TSF_CROSS_THREAD_CONTEXT_CONSUMER);
    }
}
