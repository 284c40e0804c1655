/*
 * Replaces each BlockingLoadBalancerClient bean with a TsfBlockingLoadBalancerClient that wraps
 * it. Spring first hands over the bean factory; then every bean passes through
 * postProcessBeforeInitialization, and a matching client is wrapped together with the reactive
 * load-balancer factory and all DiscoveryServerConverter beans.
 */
package com.tencent.tsf.loadbalancer;

import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;

import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.cloud.loadbalancer.blocking.client.BlockingLoadBalancerClient;
import org.springframework.core.Ordered;
import org.springframework.lang.NonNull;

public class TsfBlockingLoadBalancerBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware, Ordered {

    /**
     * Set by setBeanFactory before any bean is post-processed; read when a client is wrapped.
     */
    private BeanFactory factory;

    @Override
    public void setBeanFactory(BeanFactory factory) throws BeansException {
        this.factory = factory;
    }

    @Override
    public Object postProcessBeforeInitialization(@NonNull Object bean, @NonNull String beanName) throws BeansException {
        // 阻塞BlockingLoadBalancerClient 改为Tsf实现类
        if (bean instanceof BlockingLoadBalancerClient) {
            ReactiveLoadBalancer.Factory<ServiceInstance> requestFactory = factory.getBean(ReactiveLoadBalancer.Factory.class);
            // Requires the factory to be a ListableBeanFactory; with no converter beans the
            // wrapper gets an empty collection.
            Collection<DiscoveryServerConverter> converters = ((ListableBeanFactory) factory).getBeansOfType(DiscoveryServerConverter.class).values();
            // The original client becomes the delegate, and the context keeps and initializes the
            // wrapper under beanName instead.
            return new TsfBlockingLoadBalancerClient(requestFactory, (BlockingLoadBalancerClient) bean, converters);
        }
        return bean;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
