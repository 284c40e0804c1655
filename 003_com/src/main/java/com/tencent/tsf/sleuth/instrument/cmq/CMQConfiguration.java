package com.tencent.tsf.sleuth.instrument.cmq;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The CMQ settings (tsf.cmq.*): endpoint is the CMQ HTTP address, "http(s)://host[:port]"; CMQ
 * spans name it as their remote end.
 */
@Configuration
@ConfigurationProperties("tsf.cmq")
public class CMQConfiguration {

    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
