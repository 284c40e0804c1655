/*
 * Sets up the file logger that span JSON is written to. It reacts to the application starting,
 * environment-prepared, prepared and refresh events. On each of these it recomputes
 * HASH_MAIN_CLASS from the launch command. It then configures logback when logback is both on the
 * class path and the SLF4J backend, and a java.util.logging file handler otherwise. The static
 * fields fix the directory, base name, size limit, backup count and queue settings shared with
 * LogbackLogger.
 */
package com.tencent.tsf.sleuth.log;

import java.io.File;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.GenericApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.ResolvableType;

public class TsfTracingLoggingApplicationListener implements GenericApplicationListener {
    /**
     * Runs 40 steps after the highest precedence, so it comes before listeners that have larger
     * order values.
     */
    private static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 40;
    public static final String TSF_TRACING_LOGGER_NAME = "TSF_TRACING_LOGGER";
    public static final String TSF_TRACING_JAVA_UTIL_LOGGER_NAME = "TSF_TRACING_JAVA_UTIL_LOGGER";
    /**
     * Setting tsf.sleuth.log.path, a system property: the first event comes before any Spring setting.
     */
    public static final String TSF_TRACING_LOG_PATH = System.getProperty("tsf.sleuth.log.path", "/data/tsf_apm/trace/logs");
    public static final String TSF_TRACING_TRACE_LOG_NAME = "trace_log";
    /**
     * This field is mutable and is set on each handled event before the log file names are built
     * from it.
     */
    public static int HASH_MAIN_CLASS = 0;
    public static final String TSF_TRACING_TRACE_FILE_SIZE = "50MB";
    public static final int TSF_TRACE_MAX_BACKUP_INDEX = 4;
    public static final int TSF_TRACING_QUEUE_SIZE = 2048;
    public static final int TSF_TRACING_DISCARDING_THRESHOLD = 0;
    private final static org.slf4j.Logger tracingLogger = LoggerFactory.getLogger(TSF_TRACING_LOGGER_NAME);
    private final static Logger javaUtilLogger = Logger.getLogger(TSF_TRACING_JAVA_UTIL_LOGGER_NAME);
    private static boolean useLogBack = true;
    private static boolean isInitLogger = false;

    static {
        // All three logback classes must load; if any one is missing, every event goes to
        // java.util.logging.
        try {
            Class.forName("ch.qos.logback.classic.Logger");
            Class.forName("ch.qos.logback.core.Context");
            Class.forName("ch.qos.logback.core.Appender");
            useLogBack = true;
        } catch (ClassNotFoundException e) {
            useLogBack = false;
        }
    }

    private static final Class<?>[] EVENT_TYPES = { ApplicationStartingEvent.class, ApplicationEnvironmentPreparedEvent.class,
            ApplicationPreparedEvent.class,
            RefreshEvent.class };

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public boolean supportsEventType(ResolvableType resolvableType) {
        return isAssignableFrom(resolvableType.getRawClass(), EVENT_TYPES);
    }

    @Override
    public boolean supportsSourceType(Class<?> sourceType) {
        return true;
    }

    private boolean isAssignableFrom(Class<?> type, Class<?>... supportedTypes) {
        // A type with no resolvable raw class gives null here and is treated as unsupported.
        if (type != null) {
            for (Class<?> supportedType : supportedTypes) {
                if (supportedType.isAssignableFrom(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        Object mainClass = System.getProperties().get("sun.java.command");
        // Objects.hash of one value is 31 plus that value's hash code, or 31 when the property is
        // absent. Taking the absolute value keeps file names free of a minus sign.
        HASH_MAIN_CLASS = Math.abs(Objects.hash(mainClass));
        // The instanceof check covers the case where logback is present but SLF4J is bound to
        // another backend, in which case the cast would fail.
        if(useLogBack && tracingLogger instanceof ch.qos.logback.classic.Logger) {
            LogbackLogger.initLogbackLogger((ch.qos.logback.classic.Logger) tracingLogger);
        }else {
            initJavaUtilLogger(javaUtilLogger);
        }

    }

    private void initJavaUtilLogger(Logger javaUtilLogger) {
        try {
            // Handlers already present mean an earlier event set this logger up, so later events
            // add no second file handler.
            if(javaUtilLogger.getHandlers().length > 0){
                return;
            }

            File traceingDir = new File(TSF_TRACING_LOG_PATH);
            if(!traceingDir.exists()){
                traceingDir.mkdirs();
            }
            // The limit is 50,000,000 bytes per file, and count 4 is the total number of files.
            // Since the pattern has %u but no %g, FileHandler appends the generation number at the
            // end.
            Handler tracingFileHandler = new FileHandler(
                    new StringBuilder(TSF_TRACING_LOG_PATH).append(File.separator).append(TSF_TRACING_TRACE_LOG_NAME).append(".").append(HASH_MAIN_CLASS).append(".").append("%u.log").toString(),
                    50 * 1000 * 1000,
                    TSF_TRACE_MAX_BACKUP_INDEX);
            tracingFileHandler.setFormatter(new TracingFormatter());
            javaUtilLogger.addHandler(tracingFileHandler);
            // All levels pass, so the sender's info calls are written.
            javaUtilLogger.setLevel(Level.ALL);
            // Any failure here leaves the logger without a file handler and is reported as a warning.
            javaUtilLogger.setUseParentHandlers(false);
        } catch (Exception e) {
            javaUtilLogger.log(Level.WARNING, "Failed to initialize trace file handler", e);
        }
    }
}
