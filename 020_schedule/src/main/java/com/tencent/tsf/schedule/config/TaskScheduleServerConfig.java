/*
 * Plain holder of the scheduling server's host and port, read and written only through its getters
 * and setters.
 */
package com.tencent.tsf.schedule.config;

/**
 * <b>说明：</b>
 * <p>
 * 任务调度服务端地址 (tct.server)
 */
public class TaskScheduleServerConfig {

    private String host;

    /**
     * Boxed, so it stays null rather than zero when no port is set.
     */
    private Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
