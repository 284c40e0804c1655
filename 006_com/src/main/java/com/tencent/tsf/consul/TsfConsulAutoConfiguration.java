package com.tencent.tsf.consul;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Consul agent's address and the TSF client that talks to it.
 */
@Configuration
@ConditionalOnTsfConsulEnabled
public class TsfConsulAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public TsfConsulProperties tsfConsulProperties() {
        return new TsfConsulProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfConsulClient tsfConsulClient(TsfConsulProperties tsfConsulProperties) {
        return new TsfConsulClient(tsfConsulProperties.getHost(), tsfConsulProperties.getPort());
    }
}
