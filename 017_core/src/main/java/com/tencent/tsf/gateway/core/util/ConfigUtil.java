package com.tencent.tsf.gateway.core.util;

/**
 * Gateway settings handed in by the platform: a system property, else an environment variable of
 * the same name.
 */
public class ConfigUtil {

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value == null ? defaultValue : value;
    }
}
