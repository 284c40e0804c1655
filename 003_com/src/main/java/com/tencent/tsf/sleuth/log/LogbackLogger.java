/*
 * Builds the logback output for the tracing logger and attaches it. Events pass through a
 * non-blocking async appender into a rolling file appender that writes each message as a bare
 * line. The file name and limits come from the listener's static fields. HASH_MAIN_CLASS is read
 * when the appender is built, so the listener must set it first. Every component is given the
 * shared logback context and is started before it is handed on.
 */
package com.tencent.tsf.sleuth.log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicyBase;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicyBase;
import ch.qos.logback.core.util.FileSize;

import com.tencent.tsf.sleuth.util.LogbackUtil;

import java.nio.charset.Charset;

public class LogbackLogger {
    private static final String TSF_TRACING_APPENDER_NAME = "TsfTracingAppender";
    private static final String TSF_TRACING_ASYNC_APPENDER_NAME = "TsfTracingAsyncAppender";

    public static void initLogbackLogger(Logger logger) {
        // Existing appenders are stopped and removed first, so this can run on each supported
        // application event without stacking duplicate writers.
        logger.detachAndStopAllAppenders();
        Appender<ILoggingEvent> tracingAppender = getTracingAppender();
        // The logger is not additive, so span lines stay out of any outputs attached to ancestor
        // loggers.
        logger.setAdditive(false);
        logger.setLevel(Level.ALL);
        AsyncAppender asynAppender = getAsyncAppender(tracingAppender);
        logger.addAppender(asynAppender);
    }

    private static Appender<ILoggingEvent> getTracingAppender() {
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
        appender.setContext(LogbackUtil.getLogbackContext());
        appender.setName(TSF_TRACING_APPENDER_NAME);
        appender.setAppend(true);
        // The active file is <path>/trace_log.<hash>.log, and its directory is created if it does
        // not exist.
        appender.setFile(LogbackUtil.getLogFile(TsfTracingLoggingApplicationListener.TSF_TRACING_LOG_PATH, TsfTracingLoggingApplicationListener.TSF_TRACING_TRACE_LOG_NAME + '.' + TsfTracingLoggingApplicationListener.HASH_MAIN_CLASS + '.' + "log"));
        appender.setTriggeringPolicy(getTriggerPolicy());
        // The rolling policy gets this appender as its parent so that a rollover can rename the
        // appender's active file.
        appender.setRollingPolicy(getRollingPolicy(appender));
        appender.setEncoder(getLayoutEncoder());
        appender.start();
        return appender;
    }

    private static AsyncAppender getAsyncAppender(Appender<ILoggingEvent> tracingAppender) {
        AsyncAppender asynAppender = new AsyncAppender();
        asynAppender.setContext(LogbackUtil.getLogbackContext());
        asynAppender.setName(TSF_TRACING_ASYNC_APPENDER_NAME);
        asynAppender.setQueueSize(TsfTracingLoggingApplicationListener.TSF_TRACING_QUEUE_SIZE);
        // A threshold of 0 keeps events of all levels as the queue fills. Never-block makes a full
        // 2048-slot queue drop events instead of stalling the caller.
        asynAppender.setDiscardingThreshold(TsfTracingLoggingApplicationListener.TSF_TRACING_DISCARDING_THRESHOLD);
        asynAppender.setNeverBlock(true);
        asynAppender.addAppender(tracingAppender);
        asynAppender.start();
        return asynAppender;
    }

    private static TriggeringPolicyBase<ILoggingEvent> getTriggerPolicy() {
        SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
        triggerPolicy.setContext(LogbackUtil.getLogbackContext());
        triggerPolicy.setMaxFileSize(FileSize.valueOf(TsfTracingLoggingApplicationListener.TSF_TRACING_TRACE_FILE_SIZE));
        triggerPolicy.start();
        return triggerPolicy;
    }

    private static RollingPolicyBase getRollingPolicy(FileAppender<ILoggingEvent> appender) {
        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setContext(LogbackUtil.getLogbackContext());
        // %i is the backup index. With logback's default minimum index of 1 and a maximum of 4,
        // backups run from trace_log.<hash>.1.log to .4.log, and each file rolls at 50MB.
        rolling.setFileNamePattern(LogbackUtil.getLogFile(TsfTracingLoggingApplicationListener.TSF_TRACING_LOG_PATH, TsfTracingLoggingApplicationListener.TSF_TRACING_TRACE_LOG_NAME + '.' + TsfTracingLoggingApplicationListener.HASH_MAIN_CLASS + '.' + "%i.log"));
        rolling.setMaxIndex(TsfTracingLoggingApplicationListener.TSF_TRACE_MAX_BACKUP_INDEX);
        rolling.setParent(appender);
        rolling.start();
        return rolling;
    }

    private static LayoutWrappingEncoder<ILoggingEvent> getLayoutEncoder() {
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
        encoder.setContext(LogbackUtil.getLogbackContext());
        encoder.setCharset(Charset.forName("utf-8"));
        encoder.setLayout(new BlankPatternLayout());
        // Every event is flushed, so lines reach the file without waiting for a buffer to fill.
        encoder.setImmediateFlush(true);
        encoder.start();
        return encoder;
    }
}
