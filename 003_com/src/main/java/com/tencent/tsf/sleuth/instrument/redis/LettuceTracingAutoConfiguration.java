/*
 * Registers a SmartInitializingSingleton, which Spring calls once after all singleton beans are
 * created. This means every LettuceConnectionFactory in the context already exists when
 * LettuceConnectionFactoryModifier is applied to it. The configuration only loads when Lettuce is
 * on the classpath and both a Tracer and a factory bean exist.
 */
package com.tencent.tsf.sleuth.instrument.redis;

import brave.Tracer;

import java.util.List;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * Once the beans are made, LettuceConnectionFactoryModifier swaps each Lettuce connection factory's
 * shared connection commands for the tracing ones.
 */
@Configuration
@ConditionalOnClass(LettuceConnectionFactory.class)
@ConditionalOnBean({ Tracer.class, LettuceConnectionFactory.class })
@AutoConfigureAfter({ BraveAutoConfiguration.class, RedisAutoConfiguration.class })
public class LettuceTracingAutoConfiguration {

    @Bean
    public SmartInitializingSingleton lettuceConnectionFactoryModifier(ApplicationContext applicationContext,
                                                                       List<LettuceConnectionFactory> lettuceConnectionFactories) {
        // The modifier is built inside the callback, not when the bean is declared, and gets the
        // ApplicationContext. fieldModifier is then called once for each factory in the injected
        // list.
        return () -> {
            LettuceConnectionFactoryModifier modifier = new LettuceConnectionFactoryModifier(applicationContext);
            lettuceConnectionFactories.forEach(modifier::fieldModifier);
        };
    }
}
