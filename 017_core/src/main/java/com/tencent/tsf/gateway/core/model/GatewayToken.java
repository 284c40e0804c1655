/*
 * Jackson-bound pair of the gateway's application token and name; unknown JSON fields are skipped.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The gateway's application token and name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GatewayToken {

    /**
     * No toString is defined, so printing the object shows only its default identity, not the
     * token.
     */
    private String appToken;
    private String gatewayName;

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }
}
