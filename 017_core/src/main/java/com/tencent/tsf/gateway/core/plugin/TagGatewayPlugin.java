package com.tencent.tsf.gateway.core.plugin;

import brave.Tracing;

import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginPayload;
import com.tencent.tsf.gateway.core.model.TagPluginInfo;

import java.util.Map;

import org.springframework.tsf.core.TsfContext;

/**
 * 标签插件: puts the configured tags into the request's TSF context, which carries them to the
 * service (TSF-Tags), and, with tracing, on the current span.
 */
public class TagGatewayPlugin implements IGatewayPlugin {

    private final GatewayPluginTracing tracing;

    public TagGatewayPlugin() {
        this(null);
    }

    public TagGatewayPlugin(Tracing tracing) {
        this.tracing = GatewayPluginTracing.of(tracing);
    }

    @Override
    public PluginPayload invoke(PluginInfo pluginInfo, TsfGatewayRequest tsfGatewayRequest) {
        Map<String, String> tags = ((TagPluginInfo) pluginInfo).toTagMap();
        TsfContext.putTags(tags);
        if (tracing != null) {
            tracing.tagCurrentSpan(tags);
        }
        return new PluginPayload();
    }
}
