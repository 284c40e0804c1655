/*
 * Wires unit routing into a Spring Boot application. When a reactive Consul discovery client bean
 * exists, the post-construct hook hands it to SpringCloudUnitUtils. A nested configuration
 * registers the zone-filter callback and switches unit mode on in a static block. It is active
 * only when TSF Consul is enabled and Spring Cloud Gateway's auto-configuration class is absent.
 * When RestTemplate is on the classpath, a request wrapper factory and an interceptor are built,
 * and the interceptor is appended to every injected RestTemplate once all singletons exist. With
 * Feign present, a Feign request interceptor is supplied unless one is already defined.
 */
package com.tencent.tsf.unit.config;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.discovery.reactive.TsfConsulReactiveCommonDiscoveryClient;
import com.tencent.tsf.femas.adaptor.tsf.governance.zonefilter.TsfZoneFilterUnitCallback;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate.IFemasHttpRequestWrapperFactory;
import com.tencent.tsf.instrumentation.feign.TsfUnitFeignRequestInterceptor;
import com.tencent.tsf.unit.core.TencentUnitManager;
import com.tencent.tsf.unit.core.utils.TencentUnitUtils;
import com.tencent.tsf.unit.interceptor.rest.TsfUnitHttpRequestWrapperFactory;
import com.tencent.tsf.unit.interceptor.rest.TsfUnitRestTemplateInterceptor;
import com.tencent.tsf.unit.utils.SpringCloudUnitUtils;

import feign.Feign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@ComponentScan(basePackages = {"com.tencent.tsf.unit.*"})
@Configuration
public class TsfUnitFilterAutoConfiguration {

    // Optional injection. It stays null when no such bean exists, and init then does nothing.
    @Autowired(required = false)
    TsfConsulReactiveCommonDiscoveryClient discoveryClient;

    @PostConstruct
    public void init() {
        if (discoveryClient != null) {
            SpringCloudUnitUtils.setConsulReactiveCommonDiscoveryClient(discoveryClient);
        }
    }

    /**
     * 单元化能力需要和就近路由同时使用
     */
    @ConditionalOnTsfConsulEnabled
    @ConditionalOnMissingClass("org.springframework.cloud.gateway.config.GatewayAutoConfiguration")
    @Configuration
    static class TsfUnitEnable {
        static {
            // 加载就近路由的 zone callback，并开启单元化
            TencentUnitManager.addRuleCallback(new TsfZoneFilterUnitCallback());
            // Runs once, when this nested class is loaded, and that happens only if its conditions
            // match. The zone callback is registered before unit mode is enabled.
            TencentUnitUtils.enable();
        }
    }

    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfUnitRestTemplateConfig {
        /**
         * The empty-list default keeps the later forEach working when no RestTemplate beans exist.
         */
        @Autowired(required = false)
        private List<RestTemplate> restTemplates = Collections.emptyList();

        @Bean
        public IFemasHttpRequestWrapperFactory femasHttpRequestWrapperFactory() {
            return new TsfUnitHttpRequestWrapperFactory();
        }

        @Bean
        public TsfUnitRestTemplateInterceptor tsfUnitRestTemplateInterceptor(IFemasHttpRequestWrapperFactory requestWrapperFactory) {
            return new TsfUnitRestTemplateInterceptor(requestWrapperFactory);
        }

        /**
         * 添加 TsfUnitRestTemplateInterceptor 到resttemplate中
         * @param interceptor 单元化 RestTemplate 拦截器
         * @return SmartInitializingSingleton 实例
         */
        @Bean
        public SmartInitializingSingleton addRouterLabelInterceptorForRestTemplate(
                final TsfUnitRestTemplateInterceptor interceptor) {
            // Runs after all singletons are created, so every RestTemplate bean is already built.
            // Each template's existing interceptors are copied into a new list and this
            // interceptor is appended at the end, which leaves the earlier ones in place.
            return () -> restTemplates.forEach(restTemplate -> {
                List<ClientHttpRequestInterceptor> interceptorList = new ArrayList<ClientHttpRequestInterceptor>(restTemplate.getInterceptors());
                interceptorList.add(interceptor);
                restTemplate.setInterceptors(interceptorList);
            });
        }
    }

    @Configuration
    @ConditionalOnClass(Feign.class)
    static class TsfUnitFeignConfig {
        @Bean
        @ConditionalOnMissingBean
        public TsfUnitFeignRequestInterceptor tsfUnitFeignRequestInterceptor() {
            return new TsfUnitFeignRequestInterceptor();
        }
    }
}
