/*
 * Registers the unit service bean and, when RestTemplate is on the classpath, a factory that wraps
 * outgoing HTTP requests so they can be redirected to a transfer service host.
 */
package com.tencent.tsf.unit.config;

import com.tencent.tsf.femas.adaptor.tsf.governance.unit.ITsfUnitService;
import com.tencent.tsf.femas.adaptor.tsf.governance.unit.UnitManager;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate.IFemasHttpRequestWrapperFactory;
import com.tencent.tsf.unit.interceptor.rest.TsfUnitHttpRequestWrapperFactory;
import com.tencent.tsf.unit.service.TsfUnitService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class TsfUnitFilterAutoConfiguration {

    @Bean
    public ITsfUnitService tsfUnitService() {
        ITsfUnitService tsfUnitService = new TsfUnitService();
        // Also published as UnitManager's static instance, so callers of UnitManager get the same
        // object that the container holds.
        UnitManager.setInstance(tsfUnitService);
        return tsfUnitService;
    }

    /**
     * The condition keeps this nested configuration, and the RestTemplate-facing types it uses,
     * out of applications without Spring Web on the classpath.
     */
    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfUnitRestTemplateConfig {

        @Bean
        public IFemasHttpRequestWrapperFactory femasHttpRequestWrapperFactory() {
            return new TsfUnitHttpRequestWrapperFactory();
        }
    }

}
