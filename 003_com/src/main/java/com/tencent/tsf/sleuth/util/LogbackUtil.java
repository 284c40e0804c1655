/*
 * Supplies the logback LoggerContext bound to SLF4J and caches it after the first successful
 * lookup. Also builds log file paths, creating the directory first.
 */
package com.tencent.tsf.sleuth.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.LogbackException;

import java.io.File;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LogbackUtil {
    private static LoggerContext loggerContext = null;

    public static LoggerContext getLogbackContext(){
        if(loggerContext == null ){
            ILoggerFactory lcObject = LoggerFactory.getILoggerFactory();
            if(lcObject instanceof LoggerContext){
                loggerContext= (LoggerContext)lcObject;
            }else{
                // Throws when SLF4J is bound to another backend. Nothing is cached in that case,
                // so later calls look the context up again.
                throw new LogbackException("Expected logback binding with SLF4J, but another log system has taken the place: " + lcObject.getClass().getSimpleName());
            }
        }
        return loggerContext;
    }


    public static String getLogFile(String dir, String fileName){
        File logDir = new File(dir);
        if(!logDir.exists()){
            logDir.mkdirs();
        }
        return dir + File.separator + fileName;
    }
}
