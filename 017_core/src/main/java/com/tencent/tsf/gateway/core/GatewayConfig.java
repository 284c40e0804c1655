/*
 * Holds the gateway's identity and connection settings as mutable fields. init fills each empty
 * field from a ConfigUtil property or its default. It then rejects a configuration that still
 * lacks an app id, token or group id, or whose scheme is neither http nor https.
 * GatewayEngineBuilder creates an instance and calls init before constructing the repositories
 * from it, so the repositories receive the filled values.
 */
package com.tencent.tsf.gateway.core;

import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;

public class GatewayConfig {

    private String tsfGroupId;
    private String appToken;
    private String appId;
    private String consulHost;
    private String consulPort;
    private String tsfOssGatewayHost;
    private String tsfOssGatewayPort;
    private String scheme;
    private String gatewayName;

    private String tsfToken;
    private String nodeId;

    public String getTsfOssGatewayHost() {
        return tsfOssGatewayHost;
    }

    public void setTsfOssGatewayHost(String tsfOssGatewayHost) {
        this.tsfOssGatewayHost = tsfOssGatewayHost;
    }

    public String getTsfOssGatewayPort() {
        return tsfOssGatewayPort;
    }

    public void setTsfOssGatewayPort(String tsfOssGatewayPort) {
        this.tsfOssGatewayPort = tsfOssGatewayPort;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getTsfToken() {
        return tsfToken;
    }

    public void setTsfToken(String tsfToken) {
        this.tsfToken = tsfToken;
    }

    public String getTsfGroupId() {
        return tsfGroupId;
    }

    public void setTsfGroupId(String tsfGroupId) {
        this.tsfGroupId = tsfGroupId;
    }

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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getConsulHost() {
        return consulHost;
    }

    public void setConsulHost(String consulHost) {
        this.consulHost = consulHost;
    }

    public String getConsulPort() {
        return consulPort;
    }

    public void setConsulPort(String consulPort) {
        this.consulPort = consulPort;
    }

    protected void init() {
        if (StringUtils.isEmpty(tsfToken)) {
            tsfToken = ConfigUtil.getProperty("tsf_token", "TSF_GATEWAY_LOCAL_TOKEN");
        }

        if (StringUtils.isEmpty(tsfGroupId)) {
            tsfGroupId = ConfigUtil.getProperty("tsf_group_id", "TSF_GATEWAY_LOCAL_GROUP");
        }

        if (StringUtils.isEmpty(appId)) {
            appId = ConfigUtil.getProperty("tsf_app_id", "TSF_GATEWAY_LOCAL_APPID");
        }

        if (StringUtils.isEmpty(nodeId)) {
            // nodeId has no default and is not validated, so it can still be null after init.
            nodeId = ConfigUtil.getProperty("tsf_instance_id");
        }

        // Validation runs only after all lookups, in the order app id, token, group id. Only the
        // first field that is still empty is named in the exception.
        if (StringUtils.isEmpty(appId)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INIT_ERROR, "Tsf AppId is NULL");
        }

        if (StringUtils.isEmpty(tsfToken)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INIT_ERROR, "Tsf Token is NULL");
        }

        if (StringUtils.isEmpty(tsfGroupId)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INIT_ERROR, "Tsf Group Id is NULL");
        }

        // 判断 scheme
        if (StringUtils.isEmpty(scheme)) {
            // 设置原始scheme
            scheme = "http";
        }
        // The match is exact and case-sensitive, so "HTTPS" fails init while an empty scheme has
        // already become "http".
        if (!("http".equals(scheme) || "https".equals(scheme))) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INIT_ERROR, "Scheme Not Support: " + scheme);
        }

        setConsulHost(ConfigUtil.getProperty("tsf_consul_ip", "127.0.0.1"));
        setConsulPort(ConfigUtil.getProperty("tsf_consul_port", "8500"));
    }
}
