/*
 * Spring hook that replaces each FeignContext bean with a TsfUnitFeignContext built around it. It
 * passes along the load-balancer factory and client factory it was constructed with.
 */
package com.tencent.tsf.unit.interceptor.feign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;

public class TsfUnitFeignContextBeanPostProcessor implements BeanPostProcessor {

    /**
     * Held only to hand to each TsfUnitFeignContext this processor creates.
     */
    private CachingSpringLoadBalancerFactory cachingFactory;
    private SpringClientFactory clientFactory;

    public TsfUnitFeignContextBeanPostProcessor(CachingSpringLoadBalancerFactory cachingFactory, SpringClientFactory clientFactory) {
        this.cachingFactory = cachingFactory;
        this.clientFactory = clientFactory;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {

        // The second check keeps a context that is already a TsfUnitFeignContext from being
        // wrapped again; all other beans are returned untouched.
        if (bean instanceof FeignContext && !(bean instanceof TsfUnitFeignContext)) {
            return new TsfUnitFeignContext((FeignContext)bean, cachingFactory, clientFactory);
        }

        return bean;
    }
}
