package com.tencent.tsf.femas.common.util;

/*
 * Stand-in for the femas framework's TimeUtil (femas-common).
 */
public class TimeUtil {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Sleeps, and on interruption returns early with the thread's interrupt flag set again.
     */
    public static void silentlySleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
