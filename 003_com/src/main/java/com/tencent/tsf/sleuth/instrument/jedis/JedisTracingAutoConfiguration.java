/*
 * Registers SleuthJedisAspect only when a Brave Tracing bean exists and both Jedis and Spring Data
 * Redis are on the classpath. It is ordered after Brave's auto-configuration so that the Tracing
 * bean is already defined. EnableAspectJAutoProxy lets Spring apply the aspect's advice to
 * RedisConnectionFactory beans.
 */
package com.tencent.tsf.sleuth.instrument.jedis;

import brave.Tracing;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.redis.connection.RedisConnection;

import redis.clients.jedis.Jedis;

@Configuration
@EnableAspectJAutoProxy
@ConditionalOnBean(Tracing.class)
@AutoConfigureAfter({ BraveAutoConfiguration.class })
@ConditionalOnClass({ Jedis.class, RedisConnection.class })
public class JedisTracingAutoConfiguration {

    // On by default; it is skipped only when spring.sleuth.redis.jedis.enabled is set to something
    // other than true.
    @Bean
    @ConditionalOnProperty(value = "spring.sleuth.redis.jedis.enabled", matchIfMissing = true)
    public SleuthJedisAspect sleuthJedisAspect(Tracing tracing) {
        return new SleuthJedisAspect(tracing);
    }
}
