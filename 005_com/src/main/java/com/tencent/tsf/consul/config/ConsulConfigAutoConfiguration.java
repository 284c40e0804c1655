/*
 * Registered when ConditionalOnTsfConsulEnabled holds and unless
 * spring.cloud.consul.config.enabled is false. It defines the refresh listener, a publisher built
 * around that same listener, the log-level listener and the config watch. The watch is created
 * only when a ConsulPropertySourceLocator bean exists and watching is not switched off. It gets
 * the properties, client and locator used at start, plus the environment.
 */
package com.tencent.tsf.consul.config;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.watch.ConfigWatch;
import com.tencent.tsf.consul.config.watch.ConsulRefreshEventListener;
import com.tencent.tsf.consul.config.watch.ConsulRefreshPublisher;
import com.tencent.tsf.logger.TLoggerListener;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The application side of config from Consul KV: change callbacks (ConfigChangeListener beans, the log level
 * listener) and, where the bootstrap located the config, the watch that locates it again when it changes.
 */
@Configuration
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(name = "spring.cloud.consul.config.enabled", matchIfMissing = true)
public class ConsulConfigAutoConfiguration {

    /**
     * Static, so the container can create this bean without first instantiating the configuration
     * class.
     */
    @Bean
    public static ConsulRefreshEventListener consulRefreshEventListener() {
        return new ConsulRefreshEventListener();
    }

    @Bean
    public ConsulRefreshPublisher consulRefreshPublisher(ConsulRefreshEventListener consulRefreshEventListener) {
        return new ConsulRefreshPublisher(consulRefreshEventListener);
    }

    @Bean
    public TLoggerListener tLoggerListener() {
        return new TLoggerListener();
    }

    /**
     * matchIfMissing makes watching the default; ConditionalOnBean sees only beans already
     * defined, so the locator has to be registered before this configuration is processed.
     */
    @Bean
    @ConditionalOnBean(ConsulPropertySourceLocator.class)
    @ConditionalOnProperty(name = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
    public ConfigWatch configWatch(ConsulConfigProperties consulConfigProperties, TsfConsulClient tsfConsulClient,
                                   ConsulPropertySourceLocator consulPropertySourceLocator, Environment environment) {
        return new ConfigWatch(consulConfigProperties, tsfConsulClient, consulPropertySourceLocator, environment);
    }
}
