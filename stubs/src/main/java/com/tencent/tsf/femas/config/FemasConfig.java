package com.tencent.tsf.femas.config;

/*
 * Stand-in for the femas framework's FemasConfig (femas-config): the settings of this process, from
 * the application's settings once they are known, else from system properties and the environment.
 */

import java.util.function.UnaryOperator;

public class FemasConfig {

    private static volatile UnaryOperator<String> propertySource;

    /**
     * Makes the application's settings (e.g. Spring's Environment) the first place to look.
     */
    public static void setPropertySource(UnaryOperator<String> source) {
        propertySource = source;
    }

    public static String getProperty(String key) {
        UnaryOperator<String> source = propertySource;
        String value = source == null ? null : source.apply(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        if (value == null) {
            value = System.getenv(key);
        }
        return value;
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }
}
