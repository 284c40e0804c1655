/*
 * Per-client configuration for weighted-random instance choice over a routed instance list. In
 * each load-balancer client context, the balancer bean reads the client name and fetches its
 * ServiceInstanceListSupplier lazily; when blocking discovery and a DiscoveryClient bean exist,
 * the nested configuration supplies that list by wrapping the discovery-client supplier in
 * TsfRouterServiceInstanceListSupplier.
 */
package com.tencent.tsf.loadbalancer;

import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.ConditionalOnBlockingDiscoveryEnabled;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

/**
 * TSF loadbalancer client configuration.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnDiscoveryEnabled
public class TsfLoadBalancerClientConfiguration {

    /**
     * Order base for the nested configuration, which uses this value plus one.
     */
    private final static int REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER = 193827465;

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(value = "tsf.loadbalancer.enabled", havingValue = "true", matchIfMissing = true)
    public ReactorLoadBalancer<ServiceInstance> tsfWeightRandomSpringCloudLoadbalancer(Environment environment, LoadBalancerClientFactory loadBalancerClientFactory) {
        // Spring Cloud LoadBalancer sets loadbalancer.client.name in each client's child context,
        // so this is the service id being balanced.
        String name = environment.getProperty("loadbalancer.client.name");
        // The supplier is looked up only when the balancer asks for it, not when this bean is
        // created.
        return new TsfWeightRandomSpringCloudLoadbalancer(name, loadBalancerClientFactory.getLazyProvider(name, ServiceInstanceListSupplier.class));
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBlockingDiscoveryEnabled
    @Order(REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER + 1)
    public static class ReactiveSupportConfiguration {

        /**
         * Defaults to true when unset; unlike the balancer bean's condition on the same property,
         * this flag is passed on rather than removing a bean.
         */
        @Value("${tsf.loadbalancer.enabled:true}")
        private boolean tsfLoadBalancerEnabled;

        @Bean
        @ConditionalOnBean(DiscoveryClient.class)
        public ServiceInstanceListSupplier discoveryClientServiceInstanceListSupplier(ConfigurableApplicationContext context, List<DiscoveryServerConverter> discoveryServerConverters) {
            // The standard blocking discovery-client supplier is built from the context and handed
            // to the router wrapper with the converters and flag.
            return new TsfRouterServiceInstanceListSupplier(
                ServiceInstanceListSupplier.builder().withBlockingDiscoveryClient().build(context),
                discoveryServerConverters, tsfLoadBalancerEnabled);
        }
    }
}
