/*
 * Registers the Consul config beans behind the Consul-enabled condition. The nested class adds a
 * second gate, spring.cloud.consul.config.enabled, and imports the Consul client and retry
 * configuration. It feeds the properties into a cache client, and then both into the property
 * source locator.
 */
package com.tencent.tsf.consul.config;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.ConsulRetryInterceptorConfiguration;
import com.tencent.tsf.consul.TsfConsulAutoConfiguration;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheClient;
import com.tencent.tsf.consul.config.cache.ConsulConfigCacheProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnTsfConsulEnabled
public class ConsulConfigBootstrapConfiguration {

    /**
     * Both the outer and the nested conditions must pass. Setting
     * spring.cloud.consul.config.enabled to false turns off only this group, and leaving it unset
     * keeps the group on.
     */
    @Configuration
    @EnableConfigurationProperties
    @Import({TsfConsulAutoConfiguration.class, ConsulRetryInterceptorConfiguration.class})
    @ConditionalOnTsfConsulEnabled
    @ConditionalOnProperty(name = "spring.cloud.consul.config.enabled", matchIfMissing = true)
    protected static class ConsulPropertySourceConfiguration {

        // This field-injected client is handed to the locator. It is not a bean method parameter,
        // so it must resolve when this configuration is instantiated.
        @Autowired
        private TsfConsulClient tsfConsulClient;

        @Bean
        @ConditionalOnMissingBean
        public ConsulConfigProperties consulConfigProperties() {
            return new ConsulConfigProperties();
        }

        @Bean
        @ConditionalOnMissingBean
        public ConsulConfigCacheProperties consulConfigCacheProperties() {
            return new ConsulConfigCacheProperties();
        }

        @Bean
        @ConditionalOnMissingBean
        public ConsulConfigCacheClient consulConfigCacheClient(ConsulConfigCacheProperties consulConfigCacheProperties) {
            return new ConsulConfigCacheClient(consulConfigCacheProperties);
        }

        // Every bean here is ConditionalOnMissingBean, so an application bean of the same type
        // replaces it. The locator then receives whichever properties and cache client are in the
        // context.
        @Bean
        @ConditionalOnMissingBean
        public ConsulPropertySourceLocator consulPropertySourceLocator(ConsulConfigProperties consulConfigProperties, ConsulConfigCacheClient consulConfigCacheClient) {
            return new ConsulPropertySourceLocator(tsfConsulClient, consulConfigProperties, consulConfigCacheClient);
        }

    }

}
