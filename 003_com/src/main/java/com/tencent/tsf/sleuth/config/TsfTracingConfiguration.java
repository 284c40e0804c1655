/*
 * Holds the tsf.sleuth properties that Spring Boot binds, and RefreshScope rebuilds them when the
 * context is refreshed. samplerRate defaults to 1.0, which makes the Brave sampler keep every
 * trace, and compatVersion stays null unless set.
 */
package com.tencent.tsf.sleuth.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * TSF TRACING的配置信息
 *
 */
@Configuration
@RefreshScope
@ConfigurationProperties(prefix = "tsf.sleuth")
public class TsfTracingConfiguration {

    /**
     * The span adjuster acts only when this equals "1.10.0".
     */
    private String compatVersion;

    public String getCompatVersion() {
        return compatVersion;
    }

    public void setCompatVersion(String compatVersion) {
        this.compatVersion = compatVersion;
    }

    private float samplerRate = 1.0f;

    public float getSamplerRate() {
        return samplerRate;
    }

    public void setSamplerRate(float samplerRate) {
        this.samplerRate = samplerRate;
    }
}
