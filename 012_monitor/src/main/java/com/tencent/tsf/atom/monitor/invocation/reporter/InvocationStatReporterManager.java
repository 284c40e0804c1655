/*
 * Points the reporter's java.util.logging logger at rolling files under a configurable directory,
 * creating that directory if it is missing. Any failure is only logged, which leaves the logger
 * without the file handler.
 */
package com.tencent.tsf.atom.monitor.invocation.reporter;

import com.tencent.tsf.femas.config.FemasConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvocationStatReporterManager {
	private static final Logger logger = LoggerFactory.getLogger(InvocationStatReporterManager.class);
	static void setLogger(){
		try{
			String basePathStr = (String) FemasConfig.getProperty("monitor.log.path", "./logs/monitor");
			Path basePath = Paths.get(basePathStr);
			if (!Files.exists(basePath)) {
				Files.createDirectories(basePath);
			}
			// The %u part is a number that keeps file names unique across handlers. Each file
			// holds up to 10,000,000 bytes, and up to ten files rotate.
			Handler invocationStatFileHandler = new FileHandler(basePathStr + "/invocation_log%u.log", 10000000, 10);
			invocationStatFileHandler.setFormatter(new InvocationStatFormatter());
			java.util.logging.Logger tracingLogger = java.util.logging.Logger.getLogger(InvocationStatReporter.class.getName());
			tracingLogger.addHandler(invocationStatFileHandler);
			tracingLogger.setLevel(Level.ALL);
			// Records then go only to this file handler and not also to the parent handlers.
			tracingLogger.setUseParentHandlers(false);
		}catch(Exception ex){
			logger.error("set tsf monitor invocation log error, message: [" + ex.getMessage() + "]");
		}

	}
}
