package com.tencent.tsf.gateway.core.plugin;

import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;
import com.tencent.tsf.gateway.core.model.ReqTransformerPluginInfo;

/**
 * 请求转换插件: sets the configured request headers, query parameters and cookies on the forwarded
 * request.
 */
public class ReqTransformerGatewayPlugin implements IGatewayPlugin {

    @Override
    public PluginPayload invoke(PluginInfo pluginInfo, TsfGatewayRequest tsfGatewayRequest) {
        return ((ReqTransformerPluginInfo) pluginInfo).toPayload();
    }
}
