/*
 * Builds one stateless retry interceptor bean, reading its settings from the environment once,
 * when the bean is created. A bean named consulRetryInterceptor defined elsewhere takes its place.
 */
package com.tencent.tsf.consul;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;

/**
 * Retries of Consul calls at start-up, where spring-retry is on the classpath and
 * {@code spring.cloud.consul.retry.enabled} is not false: bean {@code consulRetryInterceptor}, from
 * {@code spring.cloud.consul.retry.*} (max-attempts, initial-interval, multiplier, max-interval).
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.retry.annotation.Retryable")
@ConditionalOnProperty(value = "spring.cloud.consul.retry.enabled", matchIfMissing = true)
public class ConsulRetryInterceptorConfiguration {

    @Bean(name = "consulRetryInterceptor")
    @ConditionalOnMissingBean(name = "consulRetryInterceptor")
    public RetryOperationsInterceptor consulRetryInterceptor(Environment env) {
        // Stateless means the retries all happen within the one intercepted call, with no state
        // kept between calls. The back-off grows exponentially up to the cap. With the defaults,
        // six attempts are separated by five waits of 1000, 1100, 1210, 1331 and 1464 ms, about
        // 6.1 s in all; at a multiplier of 1.1 the 2000 ms cap is never reached. Each property
        // left unset falls back to the default beside it.
        return RetryInterceptorBuilder.stateless()
                .maxAttempts(env.getProperty("spring.cloud.consul.retry.max-attempts", Integer.class, 6))
                .backOffOptions(env.getProperty("spring.cloud.consul.retry.initial-interval", Long.class, 1000L),
                        env.getProperty("spring.cloud.consul.retry.multiplier", Double.class, 1.1),
                        env.getProperty("spring.cloud.consul.retry.max-interval", Long.class, 2000L))
                .build();
    }
}
