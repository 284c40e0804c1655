/*
 * Applies governance settings at startup and registers the circuit-breaker exception generator.
 * After Spring injects the bound route properties and the rate-limit percent, init copies them
 * into static switches on TsfRouteManager and RateLimitController, so every later user of those
 * classes sees these values process-wide. The bean method also hands the instance it returns to
 * CircuitBreakerExceptionManager as a static side effect.
 */
package com.tencent.tsf;

import com.tencent.tsf.femas.adaptor.tsf.governance.ratelimiter.RateLimitController;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.TsfRouteManager;
import com.tencent.tsf.femas.governance.circuitbreaker.CircuitBreakerExceptionManager;
import com.tencent.tsf.instrumentation.TsfCircuitBreakerExceptionGenerator;
import com.tencent.tsf.route.TsfRouteProperties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(TsfRouteProperties.class)
public class TsfCommonGovernanceAutoConfiguration {

    @Autowired
    private TsfRouteProperties tsfRouteProperties;

    /**
     * The placeholder default of 50 applies whenever the property is absent; injection replaces
     * the field initializer, so the constant only matters if this object is built outside Spring.
     */
    @Value("${tsf_ratelimit_bucket_init_size_percent:50}")
    private int bucketInitSizePercent = RateLimitController.DEFAULT_BUCKET_INIT_SIZE_PERCENT;

    @PostConstruct
    public void init(){
        TsfRouteManager.setEnabled(tsfRouteProperties.isEnabled());
        TsfRouteManager.setNamespaceAffinityEnabled(tsfRouteProperties.isNamespaceAffinityEnabled());
        TsfRouteManager.setRegionAffinityEnabled(tsfRouteProperties.isRegionAffinityEnabled());
        TsfRouteManager.setZoneAffinityEnabled(tsfRouteProperties.isZoneAffinityEnabled());
        TsfRouteManager.setMetadataAwareEnabled(tsfRouteProperties.isMetadataAwareEnabled());

        RateLimitController.setBucketInitSizePercent(bucketInitSizePercent);
    }

    @Bean
    public TsfCircuitBreakerExceptionGenerator tsfCircuitBreakerExceptionManager() {
        TsfCircuitBreakerExceptionGenerator tsfCircuitBreakerExceptionManager = new TsfCircuitBreakerExceptionGenerator();
        CircuitBreakerExceptionManager.setCircuitBreakerExceptionGenerator(tsfCircuitBreakerExceptionManager);
        return tsfCircuitBreakerExceptionManager;
    }
}
