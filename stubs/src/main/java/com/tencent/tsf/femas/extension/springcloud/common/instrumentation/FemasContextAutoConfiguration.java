package com.tencent.tsf.femas.extension.springcloud.common.instrumentation;

/*
 * Stand-in for the femas Spring Cloud extension's set-up of the context: it gives FemasConfig the
 * application's settings, starts the Context with the service name and port, reads the context an
 * upstream service sent from the headers of each incoming request and writes it on every outgoing
 * RestTemplate, Feign and (where Spring Cloud Netflix Ribbon is) Ribbon request.
 */

import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.config.FemasConfig;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.feign.FemasFeignRequestInterceptor;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate.FemasRestTemplateInterceptor;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.ribbon.FemasRibbonRequestCustomizer;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.web.client.RestTemplate;

@Configuration(proxyBeanMethods = false)
public class FemasContextAutoConfiguration {

    public FemasContextAutoConfiguration(Environment environment) {
        FemasConfig.setPropertySource(environment::getProperty);
    }

    /**
     * Gives FemasConfig the application's settings as soon as they are prepared, before any bean
     * reads them (named in this module's spring.factories).
     */
    public static class EnvironmentListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

        @Override
        public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
            FemasConfig.setPropertySource(event.getEnvironment()::getProperty);
        }
    }

    @Bean
    public ApplicationListener<WebServerInitializedEvent> femasContextInitializer(Environment environment) {
        return event -> {
            if (event.getApplicationContext().getServerNamespace() == null) {
                ContextFactory.getContextInstance().init(environment.getProperty("spring.application.name"),
                        event.getWebServer().getPort());
            }
        };
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class ServletConfiguration {

        @Bean
        public FilterRegistrationBean<FemasServletContextFilter> femasServletContextFilter() {
            FilterRegistrationBean<FemasServletContextFilter> registration =
                    new FilterRegistrationBean<>(new FemasServletContextFilter());
            registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
            return registration;
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(RestTemplate.class)
    static class RestTemplateConfiguration {

        @Autowired(required = false)
        private List<RestTemplate> restTemplates = Collections.emptyList();

        @Bean
        public SmartInitializingSingleton femasRestTemplateInitializer() {
            FemasRestTemplateInterceptor interceptor = new FemasRestTemplateInterceptor();
            return () -> restTemplates.forEach(restTemplate -> restTemplate.getInterceptors().add(0, interceptor));
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "feign.RequestInterceptor")
    static class FeignConfiguration {

        @Bean
        public FemasFeignRequestInterceptor femasFeignRequestInterceptor() {
            return new FemasFeignRequestInterceptor();
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = {"org.springframework.cloud.netflix.ribbon.support.RibbonRequestCustomizer",
            "org.apache.http.client.methods.RequestBuilder"})
    static class RibbonConfiguration {

        @Bean
        public FemasRibbonRequestCustomizer femasRibbonRequestCustomizer() {
            return new FemasRibbonRequestCustomizer();
        }
    }
}
