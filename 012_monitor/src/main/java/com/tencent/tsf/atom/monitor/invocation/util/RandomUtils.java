package com.tencent.tsf.atom.monitor.invocation.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {
    /**
     * A random 64-bit id as 16 hex digits. Stats are equal by id, so ids must not repeat.
     */
    public static String createRandomId() {
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }
}
