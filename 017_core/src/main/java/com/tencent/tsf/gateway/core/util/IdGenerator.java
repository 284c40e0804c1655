/*
 * Random UUID with the dashes removed: 32 lowercase hex characters.
 */
package com.tencent.tsf.gateway.core.util;

import java.util.UUID;

/**
 * Request and trace ids.
 */
public class IdGenerator {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
