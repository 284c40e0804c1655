package com.tencent.tsf.logger;

import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;

/**
 * Sets log levels at run time through the application's logging system.
 */
public class TLoggerContext {

    /**
     * @param logger a logger name, e.g. com.foo, or ROOT
     * @param level a level name (TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF), in any case
     */
    public static void setLevel(String logger, String level) {
        LoggingSystem.get(TLoggerContext.class.getClassLoader()).setLogLevel(logger, LogLevel.valueOf(level.trim().toUpperCase()));
    }
}
