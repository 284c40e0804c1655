/*
 * One shared fixed pool of twenty threads, created when the class loads.
 */
package com.tencent.tsf.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorServiceUtils {

    public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(20);

}
