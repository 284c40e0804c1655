/*
 * Picks a default log file for applications started without one. Each initialization stores the
 * application name in a package-visible static field. When no log file and no usable logging
 * config exist, it writes default-dir/appName.log into two JVM system properties.
 */
package com.tencent.tsf.logger;

import java.io.File;

import org.springframework.boot.logging.LogFile;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

public class TLoggerContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {
    /**
     * Overwritten on every initialize call, and set to null when spring.application.name is
     * absent.
     */
    static String springApplicationName = "";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // The empty default makes an unset logging.config resolve to an empty string.
        String logConfig = environment.resolvePlaceholders("${logging.config:}");
        LogFile logFile = LogFile.get(environment);
        String applicationName = environment.getProperty("spring.application.name");
        springApplicationName = applicationName;

        // Without a configured log file or logging config, log to a default per-application file.
        if (logFile == null && this.ignoreLogConfig(logConfig) && StringUtils.hasText(applicationName)) {
            // Skipped while spring.application.name is unset (the bootstrap context does not read
            // application.yml), so the file is never "null.log".
            String defaultLogFileConfig =
                    environment.getProperty("tsf.logger.default-dir", "/data/tsf_apm/business_log/default")
                            + File.separator
                            + applicationName
                            + ".log";
            // System properties are JVM-wide, so this path stays set for later contexts in the
            // same process.
            System.setProperty("logging.file.name", defaultLogFileConfig);
            System.setProperty("LOG_FILE", defaultLogFileConfig);
        }
    }

    private boolean ignoreLogConfig(String logConfig) {
        // A value such as -Dfoo counts as no config, just like an empty one.
        return !StringUtils.hasLength(logConfig) || logConfig.startsWith("-D");
    }

    public int getOrder() {
        // Equals Integer.MIN_VALUE + 9, so this runs before any initializer with a larger order
        // value.
        return -2147483639;
    }
}
