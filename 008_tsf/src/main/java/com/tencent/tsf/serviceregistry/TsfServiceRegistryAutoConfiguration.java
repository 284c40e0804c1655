/*
 * Spring Boot auto-configuration that wires TSF service registration on top of Consul. It is
 * active when Consul is enabled and tsf.service-registry.enabled is not set to false, and it is
 * applied before Spring Cloud's ServiceRegistryAutoConfiguration. It builds a TsfServiceRegistry
 * from the Consul client, the discovery and heartbeat properties, the optional TTL scheduler and a
 * shared DiscoveryEventCollector. It also supplies discovery cache beans and a Consul service
 * refresh listener and publisher. Each bean except the event collector backs off when the context
 * already defines one of that type.
 */
package com.tencent.tsf.serviceregistry;

import com.ecwid.consul.transport.TtlHttpTransport;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.TsfConsulProperties;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfHeartbeatProperties;
import com.tencent.tsf.discovery.TsfRegistryTtlScheduler;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheProperties;
import com.tencent.tsf.discovery.cache.TsflDiscoveryCacheClient;
import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceRefreshEventListener;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceRefreshPublisher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.serviceregistry.ServiceRegistryAutoConfiguration;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.util.IPAddressUtil;

/**
 * The type Tsf service registry auto configuration.
 */
@SuppressWarnings("all")
@Configuration
@ConditionalOnConsulEnabled
@ConditionalOnProperty(value = "tsf.service-registry.enabled", matchIfMissing = true)
@AutoConfigureBefore(ServiceRegistryAutoConfiguration.class)
public class TsfServiceRegistryAutoConfiguration {

    /**
     * Consul心跳管理器
     */
    @Autowired(required = false)
    private TsfRegistryTtlScheduler tsfRegistryTtlScheduler;

    /**
     * This bean has no missing-bean guard. Its single instance is injected into both the registry
     * and the TTL scheduler.
     */
    @Bean
    public DiscoveryEventCollector discoveryEventCollector() {
        return new DiscoveryEventCollector();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfHeartbeatProperties tsfHeartbeatProperties() {
        return new TsfHeartbeatProperties();
    }

    /**
     * 描述: 使用TSF服务注册
     */

    @Bean
    @ConditionalOnMissingBean
    public TsfServiceRegistry tsfServiceRegistry(TsfConsulClient consulClient
            , TsfDiscoveryProperties properties
            , TsfHeartbeatProperties tsfHeartbeatProperties
            , DiscoveryEventCollector eventCollector) {
        // The scheduler comes from the optional autowired field. It is null when
        // tsf.discovery.heartbeat.enabled is false and no other scheduler bean exists, and
        // TsfServiceRegistry checks for null before using it.
        return new TsfServiceRegistry(consulClient, properties, tsfRegistryTtlScheduler, tsfHeartbeatProperties, eventCollector);
    }

    /**
     * 描述: 心跳管理器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(value = "tsf.discovery.heartbeat.enabled", matchIfMissing = true)
    public TsfRegistryTtlScheduler tsfRegistryTtlScheduler(TsfConsulProperties tsfConsulProperties, TsfHeartbeatProperties tsfHeartbeatProperties, DiscoveryEventCollector eventCollector) {
        // Builds a ConsulClient dedicated to the scheduler and separate from TsfConsulClient. It
        // uses the configured host passed through IPAddressUtil.getIpCompatible, the configured
        // port, and an HTTP client from TtlHttpTransport set to the TTL read timeout.
        ConsulClient ttlConsulClient = new ConsulClient(
                new ConsulRawClient(IPAddressUtil.getIpCompatible(tsfConsulProperties.getHost()), tsfConsulProperties.getPort(),
                        new TtlHttpTransport(tsfConsulProperties.getTtlReadTimeout()).getHttpClient())
        );
        return new TsfRegistryTtlScheduler(tsfHeartbeatProperties, ttlConsulClient, eventCollector);
    }

    /**
     * 描述: TSF服务发现配置
     */

    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryProperties tsfDiscoveryProperties(InetUtils inetUtils) {
        return new TsfDiscoveryProperties(inetUtils);
    }

    /**
     * 描述: 服务端异步查询与缓存管理
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryCacheProperties tsfDiscoveryCacheProperties() {
        return new TsfDiscoveryCacheProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsflDiscoveryCacheClient tsfDiscoveryCacheClient(TsfDiscoveryCacheProperties tsfDiscoveryCacheProperties) {
        // Built from the cache properties bean above. A user-supplied cache client replaces this
        // bean.
        return new TsflDiscoveryCacheClient(tsfDiscoveryCacheProperties);
    }

    /**
     * 描述: 监听服务刷新事件
     */

    @Bean
    @ConditionalOnMissingBean
    public ConsulServiceRefreshEventListener consulServiceRefreshEventListener(TsfConsulClient consulClient,
                                                                               TsfDiscoveryProperties properties,
                                                                               ApplicationContext applicationContext) {
        // The listener is given the same Consul client and discovery properties as the registry,
        // plus the application context.
        return new ConsulServiceRefreshEventListener(consulClient, properties, applicationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsulServiceRefreshPublisher consulServiceRefreshPublisher() {
        return new ConsulServiceRefreshPublisher();
    }

}
