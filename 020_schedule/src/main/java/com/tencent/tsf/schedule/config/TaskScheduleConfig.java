/*
 * Holds the properties bound under the tct prefix: an enabled flag and nested server and client
 * sections. Both sections are created up front, so their getters return non-null unless a setter
 * is given null.
 */
package com.tencent.tsf.schedule.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <b>说明：</b>
 * <p>
 * 客户端服务配置类
 */
@ConfigurationProperties(prefix = "tct")
public class TaskScheduleConfig {
    /**
     * The auto-configuration checks the tct.enabled property itself and requires it to be exactly
     * "true", so this default alone does not activate anything.
     */
    private boolean enabled = true;

    private TaskScheduleServerConfig server = new TaskScheduleServerConfig();
    private TaskScheduleClientConfig client = new TaskScheduleClientConfig();

    public TaskScheduleServerConfig getServer() {
        return server;
    }

    public void setServer(TaskScheduleServerConfig server) {
        this.server = server;
    }

    public TaskScheduleClientConfig getClient() {
        return client;
    }

    public void setClient(TaskScheduleClientConfig client) {
        this.client = client;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
