package com.tencent.tsf.consul.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where and how the application's config is kept in Consul KV. Contexts are {@code <prefix>/<defaultContext>}
 * and {@code <prefix>/<name>}, each also with {@code <profileSeparator><profile>} for the active profiles.
 */
@ConfigurationProperties("spring.cloud.consul.config")
public class ConsulConfigProperties {

    private String prefix = "config";

    private String defaultContext = "application";

    private String profileSeparator = ",";

    private Format format = Format.KEY_VALUE;

    /**
     * The key under a context that holds the whole YAML or PROPERTIES value.
     */
    private String dataKey = "data";

    @Value("${tsf_token:#{null}}")
    private String aclToken;

    private Watch watch = new Watch();

    /**
     * Fail the start when a context can be read neither from Consul nor from the local cache.
     */
    private boolean failFast = true;

    /**
     * The application's context name; spring.application.name where unset.
     */
    private String name;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDefaultContext() {
        return defaultContext;
    }

    public void setDefaultContext(String defaultContext) {
        this.defaultContext = defaultContext;
    }

    public String getProfileSeparator() {
        return profileSeparator;
    }

    public void setProfileSeparator(String profileSeparator) {
        this.profileSeparator = profileSeparator;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getAclToken() {
        return aclToken;
    }

    public void setAclToken(String aclToken) {
        this.aclToken = aclToken;
    }

    public Watch getWatch() {
        return watch;
    }

    public void setWatch(Watch watch) {
        this.watch = watch;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * KEY_VALUE: one key per property; PROPERTIES, YAML: the whole config under the data key;
     * FILES: one key per file, its format from the suffix.
     */
    public enum Format {
        KEY_VALUE, PROPERTIES, YAML, FILES
    }

    public static class Watch {

        /**
         * Seconds a blocking query waits for a change.
         */
        private int waitTime = 55;

        private boolean enabled = true;

        /**
         * Milliseconds between two rounds over the contexts.
         */
        private int delay = 1000;

        public int getWaitTime() {
            return waitTime;
        }

        public void setWaitTime(int waitTime) {
            this.waitTime = waitTime;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }
    }
}
