package com.tencent.tsf.discovery;

import org.springframework.beans.factory.annotation.Value;

/**
 * What every TSF discovery client needs to query Consul: the ACL token, and the client's place
 * among the application's discovery clients.
 */
public class TsfCommonDiscoveryProperties {

    /**
     * The same chain of keys the TTL heartbeat reads its token from.
     */
    @Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}")
    private String aclToken;

    /**
     * Order of the discovery client among the application's discovery clients.
     */
    private int order = 0;

    public String getAclToken() {
        return aclToken;
    }

    public void setAclToken(String aclToken) {
        this.aclToken = aclToken;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
