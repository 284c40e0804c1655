package com.tencent.tsf.sleuth.config;

import brave.http.HttpTracing;
import brave.httpclient.TracingHttpClientBuilder;
import brave.servlet.TracingFilter;
import brave.spring.web.TracingClientHttpRequestInterceptor;

import com.tencent.tsf.monitor.invocation.InvocationStatCollection;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration;
import org.springframework.cloud.sleuth.autoconfig.brave.instrument.web.client.BraveWebClientAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.client.RestTemplate;

/**
 * TSF HTTP TRACING: the brave servlet filter for incoming requests, the RestTemplate interceptor and
 * the Apache HttpClient builder for outgoing ones. Each fills the TSF tracing context and, with
 * {@code @EnableTsfMonitor}, collects invocation stats. Sleuth's own HTTP instrumentation
 * (spring.sleuth.web.servlet.enabled, spring.sleuth.web.client.enabled) would trace the same calls
 * a second time.
 */
@Configuration
@ConditionalOnBean(HttpTracing.class)
@AutoConfigureAfter(BraveAutoConfiguration.class)
@AutoConfigureBefore(BraveWebClientAutoConfiguration.class)
public class TsfTraceHttpAutoCofiguration {

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class TsfTracingFilterConfig {

        /**
         * A bean, so that its service name, port and invocation stat collection are injected.
         */
        @Bean
        public TracingFilter tsfTracingFilter(HttpTracing httpTracing) {
            return (TracingFilter) TracingFilter.create(httpTracing);
        }

        @Bean
        public FilterRegistrationBean<TracingFilter> tsfTracingFilterRegistration(TracingFilter tsfTracingFilter) {
            FilterRegistrationBean<TracingFilter> registration = new FilterRegistrationBean<>(tsfTracingFilter);
            // Inside the filter that reads the TSF context from the request headers (HIGHEST_PRECEDENCE + 10),
            // so that the server span is tagged and finished while that context is there.
            registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 11);
            return registration;
        }
    }

    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfTracingRestTemplateConfig {

        /**
         * TsfRestTemplateAdditionalConfiguration adds it to the RestTemplate beans.
         */
        @Bean
        public TracingClientHttpRequestInterceptor tsfTracingClientHttpRequestInterceptor(HttpTracing httpTracing) {
            return (TracingClientHttpRequestInterceptor) TracingClientHttpRequestInterceptor.create(httpTracing);
        }
    }

    @Configuration
    @ConditionalOnClass(HttpClientBuilder.class)
    static class TsfTracingHttpClientBuilderConfig {

        /**
         * Takes the place of Sleuth's traceHttpClientBuilder.
         */
        @Bean
        public HttpClientBuilder tsfTracingHttpClientBuilder(HttpTracing httpTracing,
                ObjectProvider<InvocationStatCollection> invocationStatCollection) {
            return TracingHttpClientBuilder.create(httpTracing, invocationStatCollection.getIfAvailable());
        }
    }
}
