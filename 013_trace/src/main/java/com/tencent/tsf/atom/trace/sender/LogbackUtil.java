/*
 * Supplies the logback LoggerContext shared by the trace appenders and builds file paths under a
 * trace directory, creating the directory when absent.
 */
package com.tencent.tsf.atom.trace.sender;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.LogbackException;

import java.io.File;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LogbackUtil {

    private static LoggerContext loggerContext = null;

    /**
     * Caches the context on first call; throws LogbackException, a RuntimeException that
     * TsfTracingSender catches to fall back, when SLF4J is bound to another logging system.
     */
    public static LoggerContext getLogbackContext() {
        if (loggerContext == null) {
            ILoggerFactory factory = LoggerFactory.getILoggerFactory();
            if (!(factory instanceof LoggerContext)) {
                throw new LogbackException(
                        "Expected logback binding with SLF4J, but another log system has taken the place: "
                                + factory.getClass().getSimpleName());
            }
            loggerContext = (LoggerContext)factory;
        }
        return loggerContext;
    }

    public static String getLogFile(String basePath, String logFile){
        File file = new File(basePath);
        if(!file.exists()){
            file.mkdirs();
        }
        return basePath + File.separator + logFile;
    }
}
