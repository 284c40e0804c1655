package com.tencent.tsf.gateway.core.util;

import com.tencent.tsf.femas.config.FemasConfig;

/**
 * Gateway settings handed in by the platform: the application's setting, else a system property,
 * else an environment variable of the same name.
 */
public class ConfigUtil {

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        return FemasConfig.getProperty(key, defaultValue);
    }
}
