package com.tencent.tsf.atom.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {

    /**
     * A pool of core to max threads; threads above the core count end after 60 s idle.
     */
    public static ThreadPoolExecutor newCachedThreadPool(int corePoolSize, int maximumPoolSize,
            BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, queue, threadFactory);
    }
}
