package com.tencent.polaris.threadlocal.cross;

/*
 * Stand-in for the polaris thread-local helper CompletableFutureUtils: async tasks that run with
 * the context of the thread that submitted them. The context is taken with the supplier on the
 * submitting thread, set with the consumer on the worker, and the worker's own context is set back
 * when the task ends.
 */

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class CompletableFutureUtils {

    public static <U, C> CompletableFuture<U> supplyAsync(Supplier<U> supplier, Supplier<C> contextSupplier,
            Consumer<C> contextConsumer) {
        C context = contextSupplier.get();
        return CompletableFuture.supplyAsync(() -> {
            C workerContext = contextSupplier.get();
            contextConsumer.accept(context);
            try {
                return supplier.get();
            } finally {
                contextConsumer.accept(workerContext);
            }
        });
    }

    public static <C> CompletableFuture<Void> runAsync(Runnable runnable, Supplier<C> contextSupplier,
            Consumer<C> contextConsumer) {
        return supplyAsync(() -> {
            runnable.run();
            return null;
        }, contextSupplier, contextConsumer);
    }
}
