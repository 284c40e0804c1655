package com.tencent.tsf.consul;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the Consul agent is. The TSF platform hands the agent's address in as {@code tsf_consul_ip} and
 * {@code tsf_consul_port}; {@code spring.cloud.consul.host} and {@code port}, where set, take precedence.
 */
@ConfigurationProperties("spring.cloud.consul")
public class TsfConsulProperties {

    @Value("${tsf_consul_ip:localhost}")
    private String host;

    @Value("${tsf_consul_port:8500}")
    private int port;

    /**
     * Read timeout in milliseconds of the client that sends the TTL heartbeats.
     */
    private int ttlReadTimeout = 5000;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTtlReadTimeout() {
        return ttlReadTimeout;
    }

    public void setTtlReadTimeout(int ttlReadTimeout) {
        this.ttlReadTimeout = ttlReadTimeout;
    }
}
