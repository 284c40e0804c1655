/*
 * Registers the warmup beans when TSF Consul support is on and `tsf.warmup.enabled` is not set to
 * something other than `true` (a missing property counts as enabled). It adds a Consul KV loader
 * for warmup settings and an application-ready handler, and each bean gives way to one the
 * application defines itself.
 */
package com.tencent.tsf.warmup.config;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.warmup.service.WarmupSettingLoaderService;
import com.tencent.tsf.warmup.service.WarmupStateEventHandle;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(name = "tsf.warmup.enabled", havingValue = "true", matchIfMissing = true)
public class WarmupAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    WarmupSettingLoaderService warmupRuleLoaderService(TsfConsulClient tsfConsulClient) {
        // Building the loader starts its background polling right away, so settings begin to load
        // as soon as this bean exists.
        return new WarmupSettingLoaderService(true, tsfConsulClient);
    }

    @Bean
    @ConditionalOnMissingBean
    WarmupStateEventHandle warmupStateEventHandle() {
        return new WarmupStateEventHandle();
    }
}
