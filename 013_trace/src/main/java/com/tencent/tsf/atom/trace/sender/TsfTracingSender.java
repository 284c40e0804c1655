/*
 * Acts as a zipkin Sender that writes each JSON-encoded span as a line in a local trace log
 * instead of sending it over the network. Class initialization picks the backend once: logback via
 * LogbackLogger when it is present and sets up without error, otherwise java.util.logging with a
 * rotating FileHandler. sendSpans then routes every span to whichever logger was chosen.
 */
package com.tencent.tsf.atom.trace.sender;

import com.tencent.tsf.femas.config.FemasConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

import zipkin2.Call;
import zipkin2.codec.Encoding;
import zipkin2.reporter.Sender;

public class TsfTracingSender extends Sender {

    /** 监控日志打印器名称 */
    public static final String TSF_TRACING_LOGGER_NAME = "TSF_TRACING_LOGGER";

    public static final String TSF_TRACING_JAVA_UTIL_LOGGER_NAME = "TSF_TRACING_JAVA_UTIL_LOGGER";

    /** 日志文件名称 */
    public static final String TSF_TRACING_TRACE_LOG_NAME = "trace_log";

    /**
     * Part of every trace file name on both logging paths; the static initializer builds those
     * names with the value held at class initialization.
     */
    public static int HASH_MAIN_CLASS = 0;

    /** 日志文件大小 */
    public static final String TSF_TRACING_TRACE_FILE_SIZE = "50MB";

    /** 日志文件个数 */
    public static final int TSF_TRACE_MAX_BACKUP_INDEX = 4;

    /** 管道长度 */
    public static final int TSF_TRACING_QUEUE_SIZE = 2048;

    /** 丢弃阈值 */
    public static final int TSF_TRACING_DISCARDING_THRESHOLD = 0;

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, the batch ceiling reported to zipkin reporters.
     */
    private static final int messageMaxBytes = 5*1024*1024;
    private static final org.slf4j.Logger tracingLog = LoggerFactory.getLogger(TsfTracingSender.class);
    private static final Logger javaUtilLogger = Logger.getLogger(TsfTracingSender.class.getName());

    private static boolean useLogBack = false;
    static {
        try {
            Class.forName("ch.qos.logback.classic.Logger");
            useLogBack = true;
            // A missing logback class, a failed cast when SLF4J is bound elsewhere, or a
            // LogbackException all land in the catch, which resets useLogBack.
            LogbackLogger.initLogbackLogger((ch.qos.logback.classic.Logger)tracingLog);
        } catch (ClassNotFoundException | RuntimeException e) {
            useLogBack = false;
            initJavaUtilLogger(javaUtilLogger);
        }
    }

    @Override
    public Encoding encoding() {
        return Encoding.JSON;
    }

    @Override
    public int messageMaxBytes() {
        return messageMaxBytes;
    }

    @Override
    public int messageSizeInBytes(List<byte[]> encodedSpans) {
        // Sizes the list as the JSON array it would form, brackets and commas included.
        return encoding().listSizeInBytes(encodedSpans);
    }

    @Override
    public Call<Void> sendSpans(List<byte[]> encodedSpans) {
        if(useLogBack){
            for(byte[] span: encodedSpans){
                tracingLog.info(new String(span, StandardCharsets.UTF_8));
            }
        } else{
            for(byte[] span: encodedSpans){
                javaUtilLogger.info(new String(span, StandardCharsets.UTF_8));
            }
        }
        // Spans are handed to the logger before returning, so the Call only carries a null result.
        return Call.create(null);
    }

    public TsfTracingSender(){
    }

    public static BUILDER newBulider(){
        return new BUILDER();
    }

    public static TsfTracingSender create(){
        return newBulider().build();
    }

    /**
     * The builder makes its sender up front, and build returns that same instance on each call.
     */
    public static class BUILDER {
        private TsfTracingSender sender;

        public BUILDER(){
            sender = new TsfTracingSender();
        }

        public TsfTracingSender build(){
            return sender;
        }
    }

    private static void initJavaUtilLogger(Logger javaUtilLogger){
        try {
            String basePathStr = (String) FemasConfig.getProperty("trace.log.path", "./logs/trace");
            File traceingDir = new File(basePathStr);
            if(! traceingDir.exists()){
                traceingDir.mkdirs();
            }
            // Rotates over 4 files of 50,000,000 bytes each; with no %g in the pattern,
            // FileHandler appends the generation number after a dot.
            Handler trancingFileHandler = new FileHandler(basePathStr + File.separator + TSF_TRACING_TRACE_LOG_NAME + "." + HASH_MAIN_CLASS + ".%u.log", 5 * 10 * 1000 * 1000, 4);
            trancingFileHandler.setFormatter(new TracingFormatter());
            javaUtilLogger.addHandler(trancingFileHandler);
            javaUtilLogger.setLevel(Level.ALL);
            javaUtilLogger.setUseParentHandlers(false);
        } catch (Exception e){
            javaUtilLogger.log(Level.WARNING, "Failed to initialize trace file handler", e);
        }
    }

}
