package com.tencent.tsf.gateway.core.plugin;

import brave.Tracing;

/**
 * QQ小程序登录插件: the code-to-session exchange at the QQ login service; its address is the setting
 * tsf_gateway_qq_login_url.
 */
public class QQMiniProgramLoginGatewayPlugin extends AbstractMiniProgramLoginGatewayPlugin {

    public QQMiniProgramLoginGatewayPlugin() {
        this(null);
    }

    public QQMiniProgramLoginGatewayPlugin(Tracing tracing) {
        super(tracing, "tsf_gateway_qq_login_url", "https://api.q.qq.com/sns/jscode2session");
    }
}
