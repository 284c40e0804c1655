/*
 * Registers a tracing interceptor for the CMQ TCP client, built from the Brave Tracing bean and a
 * JoinSapn bean, but only when the CMQ Producer class is on the classpath and a Tracing bean
 * exists. The ordering runs it after the Brave auto-configuration and CMQSpanConfiguration, so
 * their beans are visible to the bean conditions. It also runs before CMQTcpProducerConfiguration,
 * which collects CMQClientInterceptor beans when it builds the Producer.
 */
package com.tencent.tsf.sleuth.instrument.cmq.tcp.config;

import brave.Tracing;

import com.qcloud.cmq.client.producer.Producer;
import com.tencent.tsf.sleuth.instrument.cmq.CMQSpanConfiguration;
import com.tencent.tsf.sleuth.instrument.cmq.JoinSapn;
import com.tencent.tsf.sleuth.instrument.cmq.tcp.TraceCMQTcpInterceptor;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnClass(Producer.class)
@ConditionalOnBean(Tracing.class)
@AutoConfigureAfter(value = CMQSpanConfiguration.class, name = "org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration")
@Import(CMQSpanConfiguration.class)
@AutoConfigureBefore(CMQTcpProducerConfiguration.class)
@SuppressWarnings("deprecation")
public class CMQTcpAutoConfiguration {

    /**
     * Skipped if the application already defines its own TraceCMQTcpInterceptor, and both Tracing
     * and JoinSapn beans must already be registered.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(Producer.class)
    @ConditionalOnBean({ Tracing.class,JoinSapn.class })
    public TraceCMQTcpInterceptor cmqTcpInterceptor(Tracing tracing,JoinSapn joinSapn) {
        return new TraceCMQTcpInterceptor(tracing,joinSapn);
    }
}
