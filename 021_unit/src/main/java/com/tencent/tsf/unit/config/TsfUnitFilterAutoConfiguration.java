/*
 * Adds unit-tag interceptors to the HTTP clients the application uses: RestTemplate, the
 * deprecated AsyncRestTemplate, and Feign. Each is registered only when its client class is on the
 * classpath. For each template type, the post-processor bean method first adds the interceptor to
 * every template already in the context. It then returns a BeanPostProcessor that adds the same
 * interceptor to templates initialised later. Contains checks keep a template that goes through
 * both paths from getting it twice. The Feign interceptor is only declared as a bean here.
 */
package com.tencent.tsf.unit.config;

import com.tencent.tsf.unit.interceptor.feign.TsfUnitFeignRequestInterceptor;
import com.tencent.tsf.unit.interceptor.rest.TsfUnitRestTemplateInterceptor;
import com.tencent.tsf.unit.interceptor.rest.async.TsfUnitAsyncRestTemplateInterceptor;

import feign.Feign;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
public class TsfUnitFilterAutoConfiguration {

    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfUnitRestTemplateConfig implements ApplicationContextAware {
        /**
         * Set through ApplicationContextAware before this configuration's bean methods run, so it
         * is available when the post-processor method reads beans from it.
         */
        private ApplicationContext context;

        @Bean
        public TsfUnitRestTemplateInterceptor tsfUnitRestTemplateInterceptor() {
            return new TsfUnitRestTemplateInterceptor();
        }

        @Bean
        BeanPostProcessor tsfUnitRestTemplateInterceptorPostProcessor(
                final TsfUnitRestTemplateInterceptor tsfUnitRestTemplateInterceptor) {
            // getBeansOfType creates any RestTemplate singletons not yet built; these exist before
            // the returned post-processor is registered, so this loop adds the interceptor to them
            // directly.
            Map<String, RestTemplate> beans = this.context.getBeansOfType(RestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (RestTemplate restTemplate : beans.values()) {
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors) {
                        // The contains check stops a duplicate when the same template is later
                        // seen by the post-processor too.
                        if (!interceptors.contains(tsfUnitRestTemplateInterceptor)) {
                            interceptors.add(tsfUnitRestTemplateInterceptor);
                        }
                    }
                    // Unlike the post-processor, this path passes the list back to every template,
                    // whether or not it changed.
                    restTemplate.setInterceptors(interceptors);
                }
            }
            return new TsfUnitInterceptorPostProcessor(tsfUnitRestTemplateInterceptor);
        }

        /**
         * Handles RestTemplates initialised after it is registered, which the loop above could not
         * reach.
         */
        private static class TsfUnitInterceptorPostProcessor implements BeanPostProcessor {
            private TsfUnitRestTemplateInterceptor tsfUnitRestTemplateInterceptor;

            TsfUnitInterceptorPostProcessor(TsfUnitRestTemplateInterceptor tsfUnitRestTemplateInterceptor) {
                this.tsfUnitRestTemplateInterceptor = tsfUnitRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                // Nothing is done before initialisation; the interceptor is added afterwards, once
                // the template's own setup is complete.
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Beans of any other type are returned untouched.
                if (bean instanceof RestTemplate) {
                    RestTemplate restTemplate = (RestTemplate) bean;
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors) {
                        if (!interceptors.contains(tsfUnitRestTemplateInterceptor)) {
                            interceptors.add(tsfUnitRestTemplateInterceptor);
                            restTemplate.setInterceptors(interceptors);
                        }
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            this.context = context;
        }
    }

    /**
     * Same two-step pattern as the RestTemplate config, except that the interceptor list is sorted
     * by order after each addition.
     */
    @Deprecated
    @Configuration
    @ConditionalOnClass(AsyncRestTemplate.class)
    static class TsfUnitAsyncRestTemplateConfig implements ApplicationContextAware {
        private ApplicationContext context;

        @Bean
        public TsfUnitAsyncRestTemplateInterceptor tsfUnitAsyncRestTemplateInterceptor() {
            return new TsfUnitAsyncRestTemplateInterceptor();
        }

        @Bean
        BeanPostProcessor tsfUnitAsyncRestTemplateInterceptorPostProcessor(
                final TsfUnitAsyncRestTemplateInterceptor tsfUnitAsyncRestTemplateInterceptor) {
            Map<String, AsyncRestTemplate> beans = this.context.getBeansOfType(AsyncRestTemplate.class);
            // Here setInterceptors is called only when the interceptor was actually added, not for
            // every template.
            if (null != beans && !beans.isEmpty()) {
                for (AsyncRestTemplate asynRestTemplate : beans.values()) {
                    List<AsyncClientHttpRequestInterceptor> interceptors = asynRestTemplate.getInterceptors();
                    if (null != interceptors) {
                        if (!interceptors.contains(tsfUnitAsyncRestTemplateInterceptor)) {
                            interceptors.add(tsfUnitAsyncRestTemplateInterceptor);
                            // AnnotationAwareOrderComparator sorts by Ordered or @Order, with
                            // unordered entries last. The sort is stable, so if neither the unit
                            // interceptor nor the existing ones declare an order, the unit
                            // interceptor stays at the end.
                            AnnotationAwareOrderComparator.sort(interceptors);
                            asynRestTemplate.setInterceptors(interceptors);
                        }
                    }
                }
            }
            return new TsfUnitAsyncRestTemplatePostProcessor(tsfUnitAsyncRestTemplateInterceptor);
        }

        private static class TsfUnitAsyncRestTemplatePostProcessor implements BeanPostProcessor {
            private TsfUnitAsyncRestTemplateInterceptor tsfUnitAsyncRestTemplateInterceptor;

            TsfUnitAsyncRestTemplatePostProcessor(TsfUnitAsyncRestTemplateInterceptor tsfUnitAsyncRestTemplateInterceptor) {
                this.tsfUnitAsyncRestTemplateInterceptor = tsfUnitAsyncRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Beans that are not AsyncRestTemplates pass through unchanged.
                if (bean instanceof AsyncRestTemplate) {
                    AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors) {
                        if (!interceptors.contains(tsfUnitAsyncRestTemplateInterceptor)) {
                            interceptors.add(tsfUnitAsyncRestTemplateInterceptor);
                            // Sorting again here keeps late-initialised templates in the same
                            // interceptor order as those handled by the loop above.
                            AnnotationAwareOrderComparator.sort(interceptors);
                            asyncRestTemplate.setInterceptors(interceptors);
                        }
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            this.context = context;
        }
    }

    /**
     * Without a type, ConditionalOnMissingBean takes the method's return type, so this bean is
     * skipped when a TsfUnitFeignRequestInterceptor bean already exists; ConditionalOnClass also
     * requires Feign on the classpath.
     */
    @ConditionalOnClass(Feign.class)
    @ConditionalOnMissingBean
    @Bean
    public TsfUnitFeignRequestInterceptor tsfUnitFeignRequestInterceptor() {
        return new TsfUnitFeignRequestInterceptor();
    }
}
