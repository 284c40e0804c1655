/*
 * Spring configuration that scans the unit packages, imports the filter auto-configuration, and
 * copies injected properties into static fields so that code without bean access can read them
 * through static getters. The setters run only when Spring injects the @Value properties, so each
 * getter returns null before that, and an empty string when the property is absent.
 */
package com.tencent.tsf.unit.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 *  单元化能力配置类
 */
@ComponentScan(basePackages = "com.tencent.tsf.unit.*")
@Configuration
@RefreshScope
@ImportAutoConfiguration(TsfUnitFilterAutoConfiguration.class)
public class TsfUnitAutoConfiguration {

    private static String namespaceId;

    private static String tsfRegion;

    private static String tsfZone;

    private static String aclToken;


    @Value("${tsf_namespace_id:}")
    public void setNamespaceId(String namespaceId) {
        TsfUnitAutoConfiguration.namespaceId = namespaceId;
    }

    public static String getNamespaceId() {
        return namespaceId;
    }

    /**
     * Resolves to the first defined of tsf_token, consul.token, CONSUL_TOKEN,
     * spring.cloud.consul.token and SPRING_CLOUD_CONSUL_TOKEN, in that order, falling back to an
     * empty string.
     */
    @Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}")
    public void setAclToken(String aclToken) {
        TsfUnitAutoConfiguration.aclToken = aclToken;
    }

    public static String getAclToken() {
        return aclToken;
    }

    public static String getTsfRegion() {
        return tsfRegion;
    }

    @Value("${tsf_region:}")
    public void setTsfRegion(String tsfRegion) {
        TsfUnitAutoConfiguration.tsfRegion = tsfRegion;
    }

    public static String getTsfZone() {
        return tsfZone;
    }

    @Value("${tsf_zone:}")
    public void setTsfZone(String tsfZone) {
        TsfUnitAutoConfiguration.tsfZone = tsfZone;
    }
}
