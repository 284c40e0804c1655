/*
 * Adds the Brave tracing interceptor to RestTemplate beans so calls made through them are traced.
 * The nested configuration applies only when RestTemplate is on the classpath and is ordered after
 * the Sleuth web-client auto-configuration. It receives the context it scans through
 * setApplicationContext and does its work while Spring creates an empty marker bean.
 */
package com.tencent.tsf.sleuth.config;

import brave.spring.web.TracingClientHttpRequestInterceptor;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
public class TsfRestTemplateAdditionalConfiguration {
	/**
     * 为容器中所有RestTemplate添加链路追踪拦截器
     */
    @Configuration
    @ConditionalOnClass(RestTemplate.class)
	@AutoConfigureAfter(name = "org.springframework.cloud.sleuth.autoconfig.instrument.web.client.TraceWebClientAutoConfiguration")
    static class TsfRouteRestTemplateConfig implements ApplicationContextAware {
        private ApplicationContext context;

        /**
         * 链路追踪拦截器
         */
        @Autowired
		private TracingClientHttpRequestInterceptor interceptor;

        @Bean
		TsfTracingRestTemplateAddition tsfTracingRestTemplateAddition() {
            // Only RestTemplates registered as beans are reached; templates built with new inside
            // application code are not changed.
            Map<String, RestTemplate> restTemplates = context
                    .getBeansOfType(RestTemplate.class);
            if (restTemplates != null && !restTemplates.isEmpty()) {
                for (RestTemplate restTemplate : restTemplates.values()) {
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate
                            .getInterceptors();
				    // The contains check keeps the interceptor from being added twice to the same
				    // template. A template whose interceptor list is null is left without it.
				    if (interceptors != null && !interceptors.contains(interceptor)) {
                        interceptors.add(interceptor);
                    }
                    restTemplate.setInterceptors(interceptors);
                }
            }
			// The returned object has no state; declaring it as a bean is what makes Spring run
			// this method.
			return new TsfTracingRestTemplateAddition();
        }

        private static class TsfTracingRestTemplateAddition {
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            this.context = applicationContext;
        }
    }
}
