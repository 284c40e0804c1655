/*
 * Defines the beans the Consul-backed service registry relies on: the discovery event collector,
 * heartbeat and discovery properties, the registry itself and its optional TTL heartbeat
 * scheduler. It also defines the discovery cache client and the service refresh listener and
 * publisher. The registry and the scheduler share one DiscoveryEventCollector, so registration and
 * heartbeat outcomes go to the same collector. Every bean except discoveryEventCollector backs off
 * when the application defines its own. The class is ordered before
 * ServiceRegistryAutoConfiguration and requires the Consul condition and
 * tsf.service-registry.enabled unset or true.
 */
package com.tencent.tsf.serviceregistry;

import com.ecwid.consul.transport.TtlHttpTransport;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.TsfConsulProperties;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfHeartbeatProperties;
import com.tencent.tsf.discovery.TsfRegistryTtlScheduler;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheProperties;
import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceRefreshEventListener;
import com.tencent.tsf.serviceregistry.watch.ConsulServiceRefreshPublisher;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.serviceregistry.ServiceRegistryAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;
import org.springframework.tsf.core.util.IPAddressUtil;
import org.springframework.tsf.core.util.TsfInetUtils;

/**
 * Auto-configuration of the TSF service registry and its supporting beans.
 */
@Configuration
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(value = "tsf.service-registry.enabled", matchIfMissing = true)
@AutoConfigureBefore(ServiceRegistryAutoConfiguration.class)
public class TsfServiceRegistryAutoConfiguration {

    /**
     * Unlike the other beans here it has no ConditionalOnMissingBean, so it is defined whenever
     * this configuration is active.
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

    @Bean
    @ConditionalOnMissingBean
    public TsfServiceRegistry tsfServiceRegistry(TsfConsulClient consulClient, TsfDiscoveryProperties properties, @Nullable TsfRegistryTtlScheduler tsfRegistryTtlScheduler, TsfHeartbeatProperties tsfHeartbeatProperties, DiscoveryEventCollector eventCollector) {
        return new TsfServiceRegistry(consulClient, properties, tsfRegistryTtlScheduler, tsfHeartbeatProperties, eventCollector);
    }

    /**
     * Created unless tsf.discovery.heartbeat.enabled is false. It talks to the agent at the
     * configured Consul host and port through its own ConsulClient rather than the shared
     * TsfConsulClient.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(value = "tsf.discovery.heartbeat.enabled", matchIfMissing = true)
    public TsfRegistryTtlScheduler tsfRegistryTtlScheduler(TsfConsulProperties tsfConsulProperties, TsfHeartbeatProperties tsfHeartbeatProperties, DiscoveryEventCollector eventCollector) {
        // separate client whose transport uses the TTL read timeout
        ConsulClient consulClient = new ConsulClient(new ConsulRawClient(IPAddressUtil.getIpCompatible(tsfConsulProperties.getHost()),
                tsfConsulProperties.getPort(), new TtlHttpTransport(tsfConsulProperties.getTtlReadTimeout()).getHttpClient()));
        return new TsfRegistryTtlScheduler(tsfHeartbeatProperties, consulClient, eventCollector);
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryProperties tsfDiscoveryProperties(TsfInetUtils inetUtils) {
        return new TsfDiscoveryProperties(inetUtils);
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryCacheProperties tsfDiscoveryCacheProperties() {
        return new TsfDiscoveryCacheProperties();
    }

    /**
     * Built from the cache properties bean above, or from a user-defined one.
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryCacheClient tsfDiscoveryCacheClient(TsfDiscoveryCacheProperties tsfDiscoveryCacheProperties) {
        return new TsfDiscoveryCacheClient(tsfDiscoveryCacheProperties);
    }

    /**
     * Uses the same TsfConsulClient and discovery properties as the registry.
     */
    @Bean
    @ConditionalOnMissingBean
    public ConsulServiceRefreshEventListener consulServiceRefreshEventListener(TsfConsulClient consulClient, TsfDiscoveryProperties properties, ApplicationContext applicationContext) {
        return new ConsulServiceRefreshEventListener(consulClient, properties, applicationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsulServiceRefreshPublisher consulServiceRefreshPublisher() {
        return new ConsulServiceRefreshPublisher();
    }

}
