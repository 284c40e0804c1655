/*
 * Responds to asynchronous config changes under the logger.level prefix by changing one logger's
 * level at runtime. The logger name is the changed key with "logger.level." removed, and the level
 * is the new value as a string.
 */
package com.tencent.tsf.logger;

import com.tencent.tsf.consul.config.watch.ConfigChangeCallback;
import com.tencent.tsf.consul.config.watch.ConfigChangeListener;
import com.tencent.tsf.consul.config.watch.ConfigProperty;

import org.springframework.util.StringUtils;

/**
 * TLogger listener.
 */
@ConfigChangeListener(prefix = "logger.level", async = true)
public class TLoggerListener implements ConfigChangeCallback {

    /**
     * The prefix of logger level keys in config.
     */
    private static final String LOGGER_PREFIX = "logger.level.";

    @Override
    public void callback(final ConfigProperty oldProperty,
                         final ConfigProperty newProperty) {

        // An unchanged value is skipped, so the level is not set again for the same value.
        if (oldProperty.getValue().equals(newProperty.getValue())) {
            return;
        }

        // get the logger name(including the package name).
        String loggerPrefix = newProperty.getKey();
        // Math.min guards against keys shorter than the prefix. For example,
        // "logger.level.com.foo" gives "com.foo", while "logger.level" (12 characters) gives ""
        // and returns below.
        String loggerName = loggerPrefix.substring(Math.min(LOGGER_PREFIX.length(), loggerPrefix.length()));

        if (StringUtils.isEmpty(loggerName)) {
            return;
        }

        // get the new log level.
        String value = String.valueOf(newProperty.getValue());
        TLoggerContext.setLevel(loggerName, value);
    }
}
