/*
 * Supplies the default beans for each Ribbon client. These are a TsfServerList built from the
 * Consul, discovery, migration and cache collaborators, a TsfRibbonLoadbalancer that combines the
 * rule, ping, server list, filter and updater with every TsfZoneAwareLoadBalancer bean, and a
 * TsfWarmupLoadBalancer. Each bean is @ConditionalOnMissingBean, so a bean of the same type in a
 * client's own configuration replaces it. The load balancer depends on the server list, so the
 * list is created and initialized first.
 */
package com.tencent.tsf.discovery.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.MigrationProperties;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfServerList;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.warmup.loadbalance.TsfWarmupLoadBalancer;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What each Ribbon client (named "namespaceId/service") gets by default: its servers from
 * TsfServerList, chosen by TsfRibbonLoadbalancer through the TsfZoneAwareLoadBalancer chain, of
 * which the warm-up filter is one. Built in each client's own context; Spring Cloud's Ribbon
 * defaults fill in the rest.
 */
@Configuration(proxyBeanMethods = false)
public class TsfRibbonClientConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ServerList<?> ribbonServerList(IClientConfig config, TsfConsulClient tsfConsulClient,
                                          TsfDiscoveryProperties properties, MigrationProperties migrationProperties,
                                          DiscoveryClient discoveryClient, TsfDiscoveryCacheClient cacheClient) {
        // The same client config is passed to the constructor and, below, to initWithNiwsConfig,
        // so the list is initialized before the load balancer receives it.
        TsfServerList<Server> serverList = new TsfServerList<>(tsfConsulClient, properties, config, migrationProperties,
                discoveryClient, cacheClient);
        serverList.initWithNiwsConfig(config);
        return serverList;
    }

    /**
     * The list parameter collects every TsfZoneAwareLoadBalancer bean visible to the client's
     * context, in Spring's list order; with none, it is empty.
     */
    @Bean
    @ConditionalOnMissingBean
    public ILoadBalancer ribbonLoadBalancer(IClientConfig config, ServerList<Server> serverList,
                                           ServerListFilter<Server> serverListFilter, IRule rule, IPing ping,
                                           ServerListUpdater serverListUpdater,
                                           List<TsfZoneAwareLoadBalancer> loadBalancerList) {
        return new TsfRibbonLoadbalancer<>(config, rule, ping, serverList, serverListFilter, serverListUpdater,
                loadBalancerList);
    }

    /**
     * One instance is created in each Ribbon client's own context.
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfWarmupLoadBalancer tsfWarmupLoadBalancer() {
        return new TsfWarmupLoadBalancer();
    }
}
