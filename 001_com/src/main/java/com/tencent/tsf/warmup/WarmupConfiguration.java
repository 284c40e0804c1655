/*
 * Turns warmup properties into the process-wide default warmup setting at startup. The setting is
 * stored in WarmupSettingManager only when the properties bean exists and reports warmup enabled;
 * otherwise the manager's default is left untouched.
 */
package com.tencent.tsf.warmup;

import com.tencent.tsf.warmup.service.WarmupSettingManager;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 预热的自动配置类
 */
@Configuration
@EnableConfigurationProperties(value = {WarmupDefaultProperties.class})
public class WarmupConfiguration {

    @Autowired(required = false)
    private WarmupDefaultProperties warmupDefaultProperties;

    /**
     * 预热开启时，根据配置设置默认的预热参数
     */
    @PostConstruct
    private void init() {
        if (warmupDefaultProperties != null && warmupDefaultProperties.isEnabled()) {
            // The enabled flag, warmup time, curvature and protection flag are passed in that
            // constructor order.
            WarmupSetting defaultSetting = new WarmupSetting(warmupDefaultProperties.isEnabled(),
                    warmupDefaultProperties.getWarmupTime(), warmupDefaultProperties.getCurvature(),
                    warmupDefaultProperties.isEnabledProtection());
            WarmupSettingManager.setDefaultWarmupSetting(defaultSetting);
        }
    }
}
