/*
 * Exposes a CMQ Producer bean that is given every CMQClientInterceptor bean in the context, and is
 * ordered after CMQTcpAutoConfiguration.
 */
package com.tencent.tsf.sleuth.instrument.cmq.tcp.config;

import com.qcloud.cmq.client.client.CMQClientInterceptor;
import com.qcloud.cmq.client.producer.Producer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(Producer.class)
@AutoConfigureAfter(CMQTcpAutoConfiguration.class)
@SuppressWarnings("deprecation")
public class CMQTcpProducerConfiguration {
    /**
     * With required=false, this empty list stays in place when no interceptor beans exist, so the
     * Producer never receives null.
     */
    @Autowired(required=false)
    List<CMQClientInterceptor> interceptorList = new ArrayList<CMQClientInterceptor>();

    /**
     * A Producer defined by the application takes precedence over this one.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(Producer.class)
    public Producer producer() {
        return new Producer(interceptorList);
    }
}
