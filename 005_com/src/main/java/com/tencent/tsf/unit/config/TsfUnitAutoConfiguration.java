/*
 * Holds the TSF namespace, region, zone and ACL token from Spring properties in static fields, so
 * code without bean access can read them through static getters. Spring calls each setter when it
 * builds this bean; the getters return null before that point and an empty string when a property
 * is unset.
 */
package com.tencent.tsf.unit.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan(basePackages = "com.tencent.tsf.unit.*")
@Configuration
@RefreshScope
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
     * The token comes from the first defined of tsf_token, consul.token, CONSUL_TOKEN,
     * spring.cloud.consul.token and SPRING_CLOUD_CONSUL_TOKEN, and is empty if none is set.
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
