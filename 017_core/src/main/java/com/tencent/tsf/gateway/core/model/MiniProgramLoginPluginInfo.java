package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import org.apache.commons.lang3.StringUtils;

/**
 * A mini-program login plugin's arguments (WeChat or QQ): the mini-program's app id and secret at
 * the login service, and the name of the request header or query parameter that carries the login
 * code the client got (default code).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MiniProgramLoginPluginInfo extends PluginInfo {

    private String appId;
    private String appSecret;
    private String codeKeyName = "code";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getCodeKeyName() {
        return codeKeyName;
    }

    public void setCodeKeyName(String codeKeyName) {
        this.codeKeyName = codeKeyName;
    }

    @Override
    public void check() {
        super.check();
        if (StringUtils.isEmpty(appId)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "appId");
        }
        if (StringUtils.isEmpty(appSecret)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "appSecret");
        }
        if (StringUtils.isEmpty(codeKeyName)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "codeKeyName");
        }
    }
}
