package com.tencent.tsf.atom.monitor.invocation.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a misuse of the stat API without interrupting the call that made it.
 */
public class ExceptionUtils {
    private static final Logger logger = LoggerFactory.getLogger(ExceptionUtils.class);

    public static void warn(String msg) {
        logger.warn(msg);
    }
}
