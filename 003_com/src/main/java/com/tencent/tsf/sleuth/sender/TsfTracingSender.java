/*
 * A zipkin Sender that does not send spans over a network. Instead it writes each encoded span as
 * one UTF-8 JSON line to the tracing logger. It uses SLF4J when logback backs that logger and
 * java.util.logging otherwise, and the static block picks the path once, at class load.
 */
package com.tencent.tsf.sleuth.sender;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

import zipkin2.Call;
import zipkin2.codec.Encoding;
import zipkin2.reporter.Sender;

public class TsfTracingSender extends Sender {
    // max size of a reported message
    private final static int messageMaxBytes = 5 * 1024 * 1024;
    private TsfTracingSender(){}

    private static final org.slf4j.Logger tracingLog = LoggerFactory.getLogger("TSF_TRACING_LOGGER");
    private static final Logger javaUtilLogger = Logger.getLogger("TSF_TRACING_JAVA_UTIL_LOGGER");
    private static boolean useLogBack = true;
    static {
        try {
            Class.forName("ch.qos.logback.classic.Logger");
            // Logback on the class path with SLF4J bound elsewhere uses the java.util.logging file,
            // as the listener does.
            useLogBack = tracingLog instanceof ch.qos.logback.classic.Logger;
        } catch (ClassNotFoundException e) {
            useLogBack = false;
        }
    }

    public Encoding encoding(){
        return Encoding.JSON;
    }

    public int messageMaxBytes(){
        return messageMaxBytes;
    }

    public int messageSizeInBytes(List<byte[]> encodedSpans) {
        // Gives the size of the spans as one JSON list, using the JSON encoding's own rule.
        return encoding().listSizeInBytes(encodedSpans);
    }

    public Call<Void> sendSpans(List<byte[]> encodedSpans){

        if(useLogBack){
            for(byte[] span : encodedSpans){
                // Decodes the JSON as UTF-8.
                tracingLog.info(new String(span, StandardCharsets.UTF_8));
            }
        }else{
            for(byte[] span : encodedSpans){
                javaUtilLogger.info(new String(span, StandardCharsets.UTF_8));
            }
        }

        // The writing has already happened synchronously, so the returned call only carries a null
        // result.
        return Call.create(null);
    }

    public static BUILDER newBulider(){
        return new BUILDER();
    }

    public static TsfTracingSender create(){
        return newBulider().build();
    }

    /**
     * For a given builder, build returns the same sender every time; each new builder makes a new
     * sender.
     */
    public static class BUILDER{

        private TsfTracingSender sender;

        public BUILDER(){
            this.sender = new TsfTracingSender();
        }

        public TsfTracingSender build(){
            return this.sender;
        }
    }
}
