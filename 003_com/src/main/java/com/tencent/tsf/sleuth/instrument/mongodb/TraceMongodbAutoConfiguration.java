/*
 * Registers a TraceMongoTemplate built from the Brave Tracer and MongoProperties. It applies only
 * when a Tracer bean exists and MongoTemplate is on the classpath, and it is ordered after Brave's
 * auto-configuration. EnableConfigurationProperties binds MongoProperties here as well, so the
 * bean can be built even if no other configuration enabled those properties.
 */
package com.tencent.tsf.sleuth.instrument.mongodb;

import brave.Tracer;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.mongodb.core.MongoTemplate;

@Configuration
@EnableAspectJAutoProxy
@ConditionalOnBean(Tracer.class)
@EnableConfigurationProperties(MongoProperties.class)
@AutoConfigureAfter({ BraveAutoConfiguration.class })
@ConditionalOnClass(MongoTemplate.class)
public class TraceMongodbAutoConfiguration {

    // Also requires AspectJ's ProceedingJoinPoint on the classpath; without it, no
    // TraceMongoTemplate bean is created.
    @Bean
    @ConditionalOnClass(name={"org.aspectj.lang.ProceedingJoinPoint"})
    public TraceMongoTemplate traceMongoTemplate(Tracer tracer, MongoProperties mongoProperties) {
        return new TraceMongoTemplate(tracer, mongoProperties);
    }
}
