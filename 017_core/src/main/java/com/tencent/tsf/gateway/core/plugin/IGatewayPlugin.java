package com.tencent.tsf.gateway.core.plugin;

import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;

/**
 * Runs one plugin instance on a request; a failure throws, what passes is handed on in the payload.
 */
public interface IGatewayPlugin {

    PluginPayload invoke(PluginInfo pluginInfo, TsfGatewayRequest tsfGatewayRequest);
}
