/*
 * Registers the reactive Consul discovery client when discovery, reactive discovery and TSF Consul
 * are all enabled. It runs after the composite reactive discovery and TSF Consul
 * auto-configurations and before ReactiveCommonsClientAutoConfiguration. It also provides default
 * TsfDiscoveryProperties when none is defined.
 */
package com.tencent.tsf.discovery.reactive;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.TsfConsulAutoConfiguration;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.MigrationProperties;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.client.ConditionalOnReactiveDiscoveryEnabled;
import org.springframework.cloud.client.ReactiveCommonsClientAutoConfiguration;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.ReactiveDiscoveryClient;
import org.springframework.cloud.client.discovery.composite.reactive.ReactiveCompositeDiscoveryClientAutoConfiguration;
import org.springframework.cloud.client.discovery.health.DiscoveryClientHealthIndicatorProperties;
import org.springframework.cloud.commons.util.UtilAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.tsf.core.util.TsfInetUtils;

/**
 * 服务发现配置
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnDiscoveryEnabled
@ConditionalOnReactiveDiscoveryEnabled
@ConditionalOnTsfConsulEnabled
@EnableConfigurationProperties(value = DiscoveryClientHealthIndicatorProperties.class)
@AutoConfigureBefore({ReactiveCommonsClientAutoConfiguration.class})
@AutoConfigureAfter({UtilAutoConfiguration.class, ReactiveCompositeDiscoveryClientAutoConfiguration.class, TsfConsulAutoConfiguration.class})
public class TsfConsulReactiveDiscoveryClientConfiguration {
    // Used only to derive the order of ReactiveSupportConfiguration below.
    private static final int REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER = 193827465;

    // An empty nested configuration, also gated on reactive discovery, that declares no beans. Its
    // order is one below REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER, and since lower Spring order
    // values take precedence, it sorts just ahead of anything using that value.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnReactiveDiscoveryEnabled
    @Order(value = REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER - 1)
    public static class ReactiveSupportConfiguration { }

    @Autowired
    private DiscoveryClient discoveryClient;

    // Created only when no TsfDiscoveryProperties bean already exists, and built from the injected
    // TsfInetUtils.
    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryProperties tsfDiscoveryProperties(TsfInetUtils inetUtils) {
        return new TsfDiscoveryProperties(inetUtils);
    }

    // Created only if some ReactiveDiscoveryClient bean is already registered and no bean of this
    // type exists. The DiscoveryClient parameter supplies the composite from which the other
    // registries are taken.
    @Bean
    @ConditionalOnBean(value = ReactiveDiscoveryClient.class)
    @ConditionalOnMissingBean
    public TsfConsulReactiveCommonDiscoveryClient tsfConsulReactiveCommonDiscoveryClient(
            TsfConsulClient client, TsfDiscoveryProperties discoveryProperties, TsfDiscoveryCacheClient discoveryCacheClient, DiscoveryClient discoveryClient, MigrationProperties migrationProperties) {
        return new TsfConsulReactiveCommonDiscoveryClient(client, discoveryProperties, discoveryCacheClient, discoveryClient, migrationProperties);
    }

}
