/*
 * Attaches a rotating file handler to the java.util.logging logger named after
 * InvocationStatReporter. The reporter's JSON output then goes to files under a configurable
 * directory and not to the parent handlers. It runs once, from the reporter's static initializer.
 */
package com.tencent.tsf.monitor.invocation.reporter;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * @Description 调用统计日志管理类
 */

public class InvocationStatReporterManager {
    private static final Logger logger = LoggerFactory.getLogger(InvocationStatReporterManager.class);

    static void setLogger() {
        try {
            // Setting tsf.monitor.log.path, a system property, since this runs from a static block.
            String logPath = System.getProperty("tsf.monitor.log.path", "/data/tsf_apm/monitor/logs");
            File file = new File(logPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Up to 10 files of about 10,000,000 bytes each are rotated. %u adds a number that
            // differs between processes sharing the same directory.
            Handler fileHandler = new FileHandler(
                    logPath + "/invocation_log%u.log", 10000000,10
            );
            fileHandler.setFormatter(new InvocationStatFormatter());
            java.util.logging.Logger invacationStatLogger = java.util.logging.Logger.getLogger(InvocationStatReporter.class.getName());
            invacationStatLogger.addHandler(fileHandler);
            invacationStatLogger.setLevel(Level.ALL);
            invacationStatLogger.setUseParentHandlers(false);
        } catch (Exception ex) {
            // A failure here is only logged, and the reporter class still loads, but without this
            // file handler.
            logger.error("set tsf monitor invocation log error, message: [" + ex.getMessage() + "]");
        }
    }
}
