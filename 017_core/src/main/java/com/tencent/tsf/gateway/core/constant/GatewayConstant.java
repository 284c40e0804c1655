package com.tencent.tsf.gateway.core.constant;

import com.tencent.tsf.gateway.core.util.ConfigUtil;

import java.io.File;

/**
 * Gateway constants.
 */
public class GatewayConstant {

    /**
     * Directory of the local copies of the gateway data (api.json, group.json, ...), ending with a
     * separator. Setting tsf_gateway_repo_prefix moves it; the default is tsf/gateway/ under the
     * user's home.
     */
    public static final String GATEWAY_REPO_PREFIX = ConfigUtil.getProperty("tsf_gateway_repo_prefix",
            System.getProperty("user.home") + File.separator + "tsf" + File.separator + "gateway" + File.separator);
}
