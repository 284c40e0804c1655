package com.tencent.tsf.monitor.util;

import java.util.UUID;

public class RandomUtils {
    /**
     * A new random id, e.g. for each invocation stat.
     */
    public static String createRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
