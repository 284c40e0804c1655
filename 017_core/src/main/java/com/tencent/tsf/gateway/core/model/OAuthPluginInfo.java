package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * The OAuth plugin's arguments: the auth service's endpoint that checks a token
 * (tokenAuthUrl, e.g. http://auth-service/oauth/userinfo: the host is the service name where the
 * gateway balances, else an address), besides the token header and claim mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthPluginInfo extends TokenPluginInfo {

    private String tokenAuthUrl;

    public String getTokenAuthUrl() {
        return tokenAuthUrl;
    }

    public void setTokenAuthUrl(String tokenAuthUrl) {
        this.tokenAuthUrl = tokenAuthUrl;
    }

    @Override
    public void check() {
        super.check();
        if (StringUtils.isEmpty(tokenAuthUrl)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "tokenAuthUrl");
        }
        try {
            if (URI.create(tokenAuthUrl).getHost() == null) {
                throw new IllegalArgumentException(tokenAuthUrl);
            }
        } catch (IllegalArgumentException e) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_INVALID, "tokenAuthUrl");
        }
    }
}
