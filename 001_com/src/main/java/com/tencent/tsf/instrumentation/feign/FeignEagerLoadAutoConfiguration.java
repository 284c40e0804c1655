/*
 * Registers the Feign eager-load lifecycle bean when the OpenFeign client annotation is on the
 * classpath, after the reactive Consul discovery configuration. The bean is created only if TSF
 * Consul is enabled, a reactive discovery client bean exists, and tsf.feign.eager-load.enabled is
 * true or unset.
 */
package com.tencent.tsf.instrumentation.feign;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.discovery.reactive.TsfConsulReactiveCommonDiscoveryClient;
import com.tencent.tsf.discovery.reactive.TsfConsulReactiveDiscoveryClientConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Auto configuration of Feign client eager loading.
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.cloud.openfeign.FeignClient")
@AutoConfigureAfter(TsfConsulReactiveDiscoveryClientConfiguration.class)
public class FeignEagerLoadAutoConfiguration {

    /**
     * matchIfMissing = true makes eager loading the default, so it must be turned off explicitly
     * with tsf.feign.eager-load.enabled=false.
     */
    @Bean
    @ConditionalOnTsfConsulEnabled
    @ConditionalOnBean(TsfConsulReactiveCommonDiscoveryClient.class)
    @ConditionalOnProperty(
            name = "tsf.feign.eager-load.enabled", havingValue = "true", matchIfMissing = true)
    public FeignEagerLoadSmartLifecycle feignEagerLoadSmartLifecycle() {
        return new FeignEagerLoadSmartLifecycle();
    }

}
