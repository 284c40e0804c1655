package com.tencent.tsf.sleuth.config;

import brave.handler.SpanHandler;
import brave.sampler.Sampler;

import com.tencent.tsf.sleuth.adjuster.TsfTracingSpanAdjuster;
import com.tencent.tsf.sleuth.sender.TsfTracingSender;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Sender;
import zipkin2.reporter.brave.ZipkinSpanHandler;

/**
 * TSF TRACING的配置支持类
 *
 */
@Configuration
// 必须在默认的TRACE配置类之前生效
@AutoConfigureBefore(BraveAutoConfiguration.class)
@Import({TsfTracingConfiguration.class, TsfRestTemplateAdditionalConfiguration.class})
public class TsfTracingAutoConfiguration {

    /**
     * 配置SPRING IOC容器的SENDER
     *
     * @return SENDER
     */
    @Bean
    public Sender sender() {
        return TsfTracingSender.create();
    }

    /**
     * 配置SPRING IOC容器的SPAN调整器
     */
    @Bean
    public TsfTracingSpanAdjuster spanAdjuster() {
        // The adjuster's @Autowired configuration is injected because the instance is registered
        // as a bean here.
        return TsfTracingSpanAdjuster.create();
    }


    @Bean
    AsyncReporter<Span> spanReporter(Sender sender) {
        // Reports spans asynchronously through the sender bean.
        return AsyncReporter.builder(sender).build();
    }

    /**
     * Brave hands every finished span to the span handlers: this one adjusts it on the finishing
     * thread, where the tracing context still is, and reports it.
     */
    @Bean
    SpanHandler tsfTracingSpanHandler(AsyncReporter<Span> spanReporter, TsfTracingSpanAdjuster spanAdjuster) {
        return ZipkinSpanHandler.create(span -> spanReporter.report(spanAdjuster.adjust(span)));
    }

    /**
     * 配置TRACING采样策略
     *
     * @return Sampler 采样策略
     */
    @Bean
    public Sampler sleuthTraceSampler(TsfTracingConfiguration configuration) {
        // The rate must be 0 to 1, e.g. 0.1 keeps about one trace in ten. It is read once, so a
        // refreshed value does not change this sampler.
        return Sampler.create(configuration.getSamplerRate());
    }
}
