/*
 * Runs during environment preparation and, only when the gateway endpoint flag is blank, appends a
 * one-entry property source setting it to false; since addLast gives that source the lowest
 * precedence, a value defined anywhere else still wins.
 */
package com.tencent.tsf.gateway.scg.config;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 未配置 management.endpoint.gateway.enabled 时，以最低优先级默认关闭 gateway 端点
 */
public class TsfScgGatewayPropertySource implements EnvironmentPostProcessor {
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String enabled = environment.getProperty("management.endpoint.gateway.enabled");
        // isBlank treats null, empty and whitespace-only values alike as unset.
        if(StringUtils.isBlank(enabled)){
            MutablePropertySources propertySources = environment.getPropertySources();
            Properties properties = new Properties();
            properties.setProperty("management.endpoint.gateway.enabled", "false");
            propertySources.addLast(new PropertiesPropertySource("tsf-gateway-scg", properties){});
        }
    }
}
