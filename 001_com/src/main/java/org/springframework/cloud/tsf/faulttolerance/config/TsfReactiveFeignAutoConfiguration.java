package org.springframework.cloud.tsf.faulttolerance.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.tsf.faulttolerance.instrument.feign.reactive.LoadBalancerPublisherClientConfigurator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Reactive Feign clients (feign-reactor with Spring Cloud) call through the TSF governance hooks
 * where they balance over a service's instances.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(name = {"reactivefeign.cloud2.CloudReactiveFeign", "reactivefeign.spring.config.ReactiveFeignConfigurator"})
public class TsfReactiveFeignAutoConfiguration {

    @Bean
    public LoadBalancerPublisherClientConfigurator loadBalancerPublisherClientConfigurator() {
        return new LoadBalancerPublisherClientConfigurator();
    }
}
