package com.tencent.tsf.sleuth.instrument.cmq.http.config;

import brave.Tracing;

import com.qcloud.cmq.entity.CmqConfig;
import com.tencent.tsf.sleuth.instrument.cmq.CMQSpanConfiguration;
import com.tencent.tsf.sleuth.instrument.cmq.JoinSapn;
import com.tencent.tsf.sleuth.instrument.cmq.http.TraceCMQClientInterceptor;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Active only when Tracing and CmqConfig beans exist. It runs after Sleuth's
 * BraveAutoConfiguration and the CMQ configurations so their beans are visible to these
 * conditions, and before CMQAccountAutoConfiguration; it imports CMQSpanConfiguration.
 */
@Configuration
@ConditionalOnBean({ Tracing.class, CmqConfig.class})
@AutoConfigureAfter(name = {"org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration"} ,value = {CMQAutoConfiguration.class, CMQSpanConfiguration.class} )
@AutoConfigureBefore(CMQAccountAutoConfiguration.class)
@Import(CMQSpanConfiguration.class)
public class CMQTraceAutoConfiguration {

	// Skipped if the context already defines a TraceCMQClientInterceptor. It also needs a JoinSapn
	// bean.
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnBean({ Tracing.class, CmqConfig.class, JoinSapn.class})
	public TraceCMQClientInterceptor traceCMQClientInterceptor(Tracing tracing, CmqConfig cmqConfig, JoinSapn joinSapn) {
		return new TraceCMQClientInterceptor(tracing, cmqConfig, joinSapn);
	}
}
