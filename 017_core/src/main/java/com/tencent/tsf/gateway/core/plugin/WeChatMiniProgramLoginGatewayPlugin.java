package com.tencent.tsf.gateway.core.plugin;

import brave.Tracing;

/**
 * 微信小程序登录插件: the code-to-session exchange at the WeChat login service; its address is the
 * setting tsf_gateway_we_chat_login_url.
 */
public class WeChatMiniProgramLoginGatewayPlugin extends AbstractMiniProgramLoginGatewayPlugin {

    public WeChatMiniProgramLoginGatewayPlugin() {
        this(null);
    }

    public WeChatMiniProgramLoginGatewayPlugin(Tracing tracing) {
        super(tracing, "tsf_gateway_we_chat_login_url", "https://api.weixin.qq.com/sns/jscode2session");
    }
}
