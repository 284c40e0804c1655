package com.tencent.tsf.gateway.core.constant;

import com.tencent.tsf.gateway.core.model.JwtPluginInfo;
import com.tencent.tsf.gateway.core.model.MiniProgramLoginPluginInfo;
import com.tencent.tsf.gateway.core.model.OAuthPluginInfo;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.ReqTransformerPluginInfo;
import com.tencent.tsf.gateway.core.model.TagPluginInfo;

/**
 * Plugin types, keyed by the type text of a plugin instance; each names the class its arguments
 * are read into.
 */
public enum PluginType {

    OAUTH("oauth", OAuthPluginInfo.class),

    JWT("jwt", JwtPluginInfo.class),

    TAG("tag", TagPluginInfo.class),

    QQ_MINI_PROGRAM_LOGIN("qq_mini_program_login", MiniProgramLoginPluginInfo.class),

    WE_CHAT_MINI_PROGRAM_LOGIN("we_chat_mini_program_login", MiniProgramLoginPluginInfo.class),

    REQ_TRANSFORMER("req_transformer", ReqTransformerPluginInfo.class);

    private final String type;

    private final Class<? extends PluginInfo> pluginClazz;

    PluginType(String type, Class<? extends PluginInfo> pluginClazz) {
        this.type = type;
        this.pluginClazz = pluginClazz;
    }

    public String getType() {
        return type;
    }

    public Class<? extends PluginInfo> getPluginClazz() {
        return pluginClazz;
    }

    /**
     * Null when the text names no type; the case is ignored.
     */
    public static PluginType getPluginType(String type) {
        for (PluginType pluginType : values()) {
            if (pluginType.type.equalsIgnoreCase(type)) {
                return pluginType;
            }
        }
        return null;
    }
}
