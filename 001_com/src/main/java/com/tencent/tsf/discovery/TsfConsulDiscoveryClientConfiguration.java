/*
 * Builds the discovery beans used when TSF's Consul support is enabled and tsf.discovery.enabled
 * is not false. Properties beans feed the cache client and the common discovery client, which also
 * takes the Consul client, MigrationProperties and the application context; the catalog watch gets
 * its own task scheduler. It is ordered before Spring Cloud's simple discovery and commons client
 * auto-configurations, so these definitions are registered first. Beans marked
 * ConditionalOnMissingBean give way to any bean of the same type already defined.
 */
package com.tencent.tsf.discovery;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.TsfConsulSpringCloudServerConverter;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheProperties;
import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.CommonsClientAutoConfiguration;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClientAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.tsf.core.util.TsfInetUtils;

/**
 * Configuration to enable service discovery with consul.
 */
@Configuration
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(value = "tsf.discovery.enabled", matchIfMissing = true)
@EnableConfigurationProperties
@AutoConfigureBefore({
        SimpleDiscoveryClientAutoConfiguration.class,
        CommonsClientAutoConfiguration.class
})
public class TsfConsulDiscoveryClientConfiguration {
    // Bean name shared by the scheduler definition and the Qualifier on the watch; renaming one
    // side alone breaks the injection.
    public static final String CATALOG_WATCH_TASK_SCHEDULER_NAME = "tsfCatalogWatchTaskScheduler";

    // Has no missing-bean condition: whenever this configuration is active, a converter named
    // converterAdapter is registered and can be selected by that name.
    @Bean("converterAdapter")
    public DiscoveryServerConverter consulConverterAdapter() {
        return new TsfConsulSpringCloudServerConverter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfHeartbeatProperties tsfHeartbeatProperties() {
        return new TsfHeartbeatProperties();
    }

    // Like the heartbeat properties, yields to the one the registry or reactive configuration
    // defines under the same bean name.
    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryProperties tsfDiscoveryProperties(TsfInetUtils inetUtils) {
        return new TsfDiscoveryProperties(inetUtils);
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryCacheProperties consulDiscoveryCacheProperties() {
        return new TsfDiscoveryCacheProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfDiscoveryCacheClient consulDiscoveryCacheClient(TsfDiscoveryCacheProperties tsfDiscoveryCacheProperties) {
        return new TsfDiscoveryCacheClient(tsfDiscoveryCacheProperties);
    }

    // MigrationProperties comes from the context, which MigrationPropertiesAutoConfiguration
    // supplies when the application defines none.
    @Bean
    @ConditionalOnMissingBean
    public TsfSpringCommonDiscoveryClient tsfSpringCommonDiscoveryClient(TsfDiscoveryProperties discoveryProperties,
                                                                         TsfDiscoveryCacheClient tsfDiscoveryCacheClient,
                                                                         TsfConsulClient tsfConsulClient,
                                                                         MigrationProperties migrationProperties,
                                                                         ApplicationContext applicationContext) {
        return new TsfSpringCommonDiscoveryClient(tsfConsulClient, discoveryProperties, tsfDiscoveryCacheClient,
                migrationProperties, applicationContext);
    }

    // Shares its enabling property with the scheduler bean below, so turning the watch off removes
    // both; the Qualifier binds it to that scheduler by name rather than to any other
    // TaskScheduler in the context.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "tsf.discovery.catalog-services-watch.enabled", matchIfMissing = true)
    public TsfCatalogWatch tsfCatalogWatch(
            TsfDiscoveryProperties discoveryProperties,
            @Qualifier(CATALOG_WATCH_TASK_SCHEDULER_NAME)
            TaskScheduler taskScheduler,
            TsfConsulClient tsfConsulClient) {
        return new TsfCatalogWatch(discoveryProperties, tsfConsulClient, taskScheduler);
    }

    // Spring initializes the ThreadPoolTaskScheduler as a bean; left at its default pool size of
    // one thread, the watch's tasks run one at a time.
    @Bean(name = CATALOG_WATCH_TASK_SCHEDULER_NAME)
    @ConditionalOnProperty(name = "tsf.discovery.catalog-services-watch.enabled", matchIfMissing = true)
    public TaskScheduler tsfCatalogWatchTaskScheduler() {
        return new ThreadPoolTaskScheduler();
    }
}
