/*
 * Turns tsf.cmq.* into the CmqConfig that the CMQ HTTP account is built from; it runs only when
 * the CMQ library is present and tsf.cmq.endpoint is set.
 */
package com.tencent.tsf.sleuth.instrument.cmq.http.config;

import com.qcloud.cmq.entity.CmqConfig;
import com.tencent.tsf.sleuth.instrument.cmq.CMQConfiguration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The CMQ HTTP client's configuration, made when tsf.cmq.endpoint is set.
 */
@Configuration
@ConditionalOnClass(CmqConfig.class)
@ConditionalOnProperty("tsf.cmq.endpoint")
@Import(CMQConfiguration.class)
public class CMQAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public CmqConfig cmqConfig(CMQConfiguration cmqConfiguration) {
        // Only the endpoint is copied; every other CmqConfig setting keeps the library's default,
        // and an application's own CmqConfig bean replaces this one.
        CmqConfig cmqConfig = new CmqConfig();
        cmqConfig.setEndpoint(cmqConfiguration.getEndpoint());
        return cmqConfig;
    }
}
