/*
 * Publishes a GatewayModeHolder wrapping whatever TsfGatewayMode bean exists, which may be null.
 * When that bean is present and Consul is enabled, it first registers the unit architecture and
 * zone-filter rule callbacks with TencentUnitManager and then starts TsfUnitConsulManager.
 */
package com.tencent.tsf.gateway.scg.config;

import com.tencent.tsf.femas.adaptor.tsf.governance.zonefilter.TsfZoneFilterUnitCallback;
import com.tencent.tsf.unit.core.TencentUnitManager;
import com.tencent.tsf.unit.core.remote.TsfUnitConsulManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.gateway.TsfGatewayMode;

@Configuration
public class GatewayModeConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(GatewayModeConfiguration.class);


    @Value("${spring.application.name:}")
    private String applicationName;

    @Value("${spring.cloud.consul.enabled:true}")
    private boolean consulEnable = true;

    @Bean
    public GatewayModeHolder gatewayModeHolder(@Autowired(required = false) TsfGatewayMode tsfGatewayMode) {
        // Both conditions are needed: without a gateway mode bean, or with
        // spring.cloud.consul.enabled=false, nothing is registered and only a log line is written.
        if (tsfGatewayMode != null && consulEnable) {
            TencentUnitManager.addArchCallback(new GatewayUnitArchCallback(applicationName));
            TencentUnitManager.addRuleCallback(new TsfZoneFilterUnitCallback());
            TsfUnitConsulManager.init();
        } else {
            logger.info("[gatewayModeHolder] consul disable:{}, or gateway mode is null:{}", consulEnable, tsfGatewayMode);
        }

        // Built in either branch, so the holder exists even when it wraps null.
        return new GatewayModeHolder(tsfGatewayMode);
    }
}
