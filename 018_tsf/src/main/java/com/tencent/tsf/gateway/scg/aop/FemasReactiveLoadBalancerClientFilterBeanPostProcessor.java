/*
 * Swaps the gateway's stock reactive load-balancer client filter bean for a
 * FemasReactiveLoadBalancerClientFilter. Spring hands every initialized bean to
 * postProcessAfterInitialization, which rebuilds a matching filter from the load-balancer client
 * factory, the gateway and load-balancer property beans and all DiscoveryServerConverter beans
 * found in the application context. Every other bean is returned unchanged.
 */
package com.tencent.tsf.gateway.scg.aop;

import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;
import com.tencent.tsf.gateway.scg.filter.FemasReactiveLoadBalancerClientFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.client.loadbalancer.LoadBalancerProperties;
import org.springframework.cloud.gateway.config.GatewayLoadBalancerProperties;
import org.springframework.cloud.gateway.filter.ReactiveLoadBalancerClientFilter;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;

public class FemasReactiveLoadBalancerClientFilterBeanPostProcessor implements BeanPostProcessor, Ordered {

    private ApplicationContext applicationContext;

    public FemasReactiveLoadBalancerClientFilterBeanPostProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The second test leaves a bean that is already a FemasReactiveLoadBalancerClientFilter as
        // it is, so it is not rebuilt again.
        if (bean instanceof ReactiveLoadBalancerClientFilter && !(bean instanceof FemasReactiveLoadBalancerClientFilter)) {
            // getBean by type throws if no bean of that type exists or more than one does, so each
            // of these three must be defined exactly once before the filter bean is created.
            LoadBalancerClientFactory clientFactory = applicationContext.getBean(LoadBalancerClientFactory.class);
            GatewayLoadBalancerProperties properties = applicationContext.getBean(GatewayLoadBalancerProperties.class);
            LoadBalancerProperties loadBalancerProperties = applicationContext.getBean(LoadBalancerProperties.class);

            // With no converter beans the map is empty, and the filter gets an empty list rather
            // than null.
            Map<String, DiscoveryServerConverter> converterBeans = applicationContext.getBeansOfType(DiscoveryServerConverter.class);
            List<DiscoveryServerConverter> converters = new ArrayList<>(converterBeans.values());
            return new FemasReactiveLoadBalancerClientFilter(clientFactory, properties, loadBalancerProperties, converters);
        }
        return bean;
    }

    @Override
    public int getOrder() {
        // Position among the context's other ordered post-processors; lower values run earlier.
        return 0;
    }

}
