/*
 * Registers the post-processor that wraps the blocking load-balancer client, and makes
 * TsfLoadBalancerClientConfiguration the default configuration of every load-balancer client
 * context. It applies only when LoadBalancerClientFactory is on the classpath and
 * tsf.discovery.loadbalancer.enabled is true or unset, and it is processed before the reactor
 * client and load-balancer post-processor auto-configurations.
 */
package com.tencent.tsf.loadbalancer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClientsProperties;
import org.springframework.cloud.client.loadbalancer.reactive.LoadBalancerBeanPostProcessorAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.reactive.ReactorLoadBalancerClientAutoConfiguration;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * TSF loadbalancer自动配置.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(name = "org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory")
@EnableConfigurationProperties(value = LoadBalancerClientsProperties.class)
@AutoConfigureBefore(value = {ReactorLoadBalancerClientAutoConfiguration.class, LoadBalancerBeanPostProcessorAutoConfiguration.class})
@ConditionalOnProperty(value = "tsf.discovery.loadbalancer.enabled", havingValue = "true", matchIfMissing = true)
@LoadBalancerClients(defaultConfiguration = TsfLoadBalancerClientConfiguration.class)
public class TsfLoadBalancerAutoConfiguration {

    // One instance per application context; Spring calls its setBeanFactory before it
    // post-processes beans such as the BlockingLoadBalancerClient.
    @Bean
    public TsfBlockingLoadBalancerBeanPostProcessor tsfBlockingLoadBalancerBeanPostProcessor() {
        return new TsfBlockingLoadBalancerBeanPostProcessor();
    }
}
