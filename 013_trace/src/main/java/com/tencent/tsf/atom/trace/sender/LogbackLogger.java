/*
 * Rewires the given logback logger so that trace records go to a size-rolled file through a
 * non-blocking asynchronous queue. initLogbackLogger first reads the configured base directory,
 * then builds the rolling file appender. That appender's trigger policy, fixed-window rolling
 * policy and plain-message encoder are each created and started before the appender itself starts.
 * The file appender is then wrapped in an AsyncAppender, which becomes the logger's only appender.
 */
package com.tencent.tsf.atom.trace.sender;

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

import com.tencent.tsf.femas.config.FemasConfig;

import java.nio.charset.Charset;

public class LogbackLogger {

    private static final String TSF_TRACING_APPENDER_NAME = "TsfTracingAppender";

    private static final String TSF_TRACING_ASYNC_APPENDER_NAME = "TsfTracingAsyncAppender";

    /**
     * Set by initLogbackLogger and read by getTracingAppender and getRollingPolicy, so it must be
     * assigned before they run.
     */
    private static String basePathStr = "";

    public static void initLogbackLogger(Logger logger) {
        basePathStr = (String) FemasConfig.getProperty("trace.log.path", "./logs/trace");

        // Removes any appenders already attached, so calling this again does not write each record
        // twice.
        logger.detachAndStopAllAppenders();

        Appender<ILoggingEvent> tracingAppender = getTracingAppender();
        // Keeps trace records out of parent and root appenders; Level.ALL lets every record
        // through regardless of the inherited level.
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

        // With HASH_MAIN_CLASS at 0 and the default path this is ./logs/trace/trace_log.0.log;
        // getLogFile creates the directory if needed.
        appender.setFile(
                LogbackUtil.getLogFile(basePathStr,TsfTracingSender.TSF_TRACING_TRACE_LOG_NAME + "." + TsfTracingSender.HASH_MAIN_CLASS + ".log"));
        appender.setTriggeringPolicy(getTriggerPolicy());
        appender.setRollingPolicy(getRollingPolicy(appender));
        appender.setEncoder(getLayoutEncoder());
        appender.start();

        return appender;
    }

    private static AsyncAppender getAsyncAppender(Appender<ILoggingEvent> tracingAppender) {
        AsyncAppender asynAppender = new AsyncAppender();
        asynAppender.setContext(LogbackUtil.getLogbackContext());
        asynAppender.setName(TSF_TRACING_ASYNC_APPENDER_NAME);
        asynAppender.setQueueSize(TsfTracingSender.TSF_TRACING_QUEUE_SIZE);
        // A threshold of 0 keeps the queue from dropping lower-level events as it fills, while
        // neverBlock makes a full 2048-slot queue drop new events instead of stalling the logging
        // thread.
        asynAppender.setDiscardingThreshold(TsfTracingSender.TSF_TRACING_DISCARDING_THRESHOLD);
        asynAppender.setNeverBlock(true);
        asynAppender.addAppender(tracingAppender);
        asynAppender.start();
        return asynAppender;
    }

    private static TriggeringPolicyBase<ILoggingEvent> getTriggerPolicy() {
        SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
        triggerPolicy.setContext(LogbackUtil.getLogbackContext());
        triggerPolicy.setMaxFileSize(FileSize.valueOf(TsfTracingSender.TSF_TRACING_TRACE_FILE_SIZE));
        triggerPolicy.start();
        return triggerPolicy;
    }

    @SuppressWarnings("rawtypes")
    private static RollingPolicyBase getRollingPolicy(FileAppender<ILoggingEvent> appender) {
        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setContext(LogbackUtil.getLogbackContext());
        // Once the active file passes 50MB it is renamed into this window, e.g. trace_log.0.1.log,
        // with indexes up to TSF_TRACE_MAX_BACKUP_INDEX (4) and the highest index dropped when the
        // window is full.
        rolling.setFileNamePattern(
                LogbackUtil.getLogFile(basePathStr,TsfTracingSender.TSF_TRACING_TRACE_LOG_NAME + "." + TsfTracingSender.HASH_MAIN_CLASS + "." + "%i.log"));
        rolling.setMaxIndex(TsfTracingSender.TSF_TRACE_MAX_BACKUP_INDEX);
        rolling.setParent(appender);
        rolling.start();
        return rolling;
    }

    private static LayoutWrappingEncoder<ILoggingEvent> getLayoutEncoder() {
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
        encoder.setContext(LogbackUtil.getLogbackContext());
        encoder.setCharset(Charset.forName("utf-8"));
        encoder.setLayout(new BlankPatternLayout());
        encoder.setImmediateFlush(true);
        encoder.start();
        return encoder;
    }

}
