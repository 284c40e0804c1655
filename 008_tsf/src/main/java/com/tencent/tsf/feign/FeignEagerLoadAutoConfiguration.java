/*
 * Creates a FeignEagerLoadSmartLifecycle bean only when the property tsf.feign.eager-load.enabled
 * equals "true"; if the property is missing or has any other value, no such bean exists.
 */
package com.tencent.tsf.feign;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 描述:feign饥饿加载配置类
 */
@Configuration
public class FeignEagerLoadAutoConfiguration {

    /**
     * 描述: feign饥饿加载bean，独立的生命周期维护该bean
     * */
    @Bean
    @ConditionalOnProperty(name = "tsf.feign.eager-load.enabled", havingValue = "true")
    public FeignEagerLoadSmartLifecycle feignEagerLoadSmartLifecycle(){
        return new FeignEagerLoadSmartLifecycle();
    }

}
