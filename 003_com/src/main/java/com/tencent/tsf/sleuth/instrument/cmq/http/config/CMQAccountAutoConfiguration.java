/*
 * Builds the CMQ HTTP Account once CMQAutoConfiguration has made a CmqConfig, passing it the
 * interceptor beans.
 */
package com.tencent.tsf.sleuth.instrument.cmq.http.config;

import com.qcloud.cmq.Account;
import com.qcloud.cmq.CMQClientInterceptor;
import com.qcloud.cmq.entity.CmqConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The CMQ HTTP account, with every CMQClientInterceptor bean (the tracing one among them when
 * CMQTraceAutoConfiguration made it).
 */
@Configuration
@ConditionalOnBean(CmqConfig.class)
@AutoConfigureAfter(CMQAutoConfiguration.class)
public class CMQAccountAutoConfiguration {

    /**
     * With required=false and no interceptor beans, nothing is injected and the empty list set
     * here reaches the Account.
     */
    @Autowired(required = false)
    List<CMQClientInterceptor> interceptorList = new ArrayList<CMQClientInterceptor>();

    /**
     * Skipped when the application defines its own Account, which then gets no interceptors from
     * here.
     */
    @Bean
    @ConditionalOnMissingBean
    public Account account(CmqConfig cmqConfig) {
        return new Account(cmqConfig, interceptorList);
    }
}
