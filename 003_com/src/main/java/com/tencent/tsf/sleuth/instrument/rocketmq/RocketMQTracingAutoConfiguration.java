package com.tencent.tsf.sleuth.instrument.rocketmq;

import brave.Tracing;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers RocketMQPostProcessor, which traces the DefaultMQProducer and DefaultMQPushConsumer
 * beans, when RocketMQ is on the classpath and a Brave Tracing bean exists.
 */
@Configuration
@ConditionalOnClass(DefaultMQProducer.class)
@ConditionalOnBean(Tracing.class)
@AutoConfigureAfter(BraveAutoConfiguration.class)
public class RocketMQTracingAutoConfiguration {

    @Bean
    public RocketMQPostProcessor rocketMQPostProcessor(Tracing tracing) {
        return new RocketMQPostProcessor(tracing);
    }
}
