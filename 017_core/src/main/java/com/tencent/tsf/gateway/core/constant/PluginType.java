package com.tencent.tsf.gateway.core.constant;

import com.tencent.tsf.gateway.core.model.PluginInfo;

/**
 * Plugin types, keyed by the type text of a plugin instance; each names the class its arguments
 * are read into.
 */
public enum PluginType {

    OAUTH("oauth", PluginInfo.class),

    JWT("jwt", PluginInfo.class),

    TAG("tag", PluginInfo.class),

    QQ_MINI_PROGRAM_LOGIN("qq_mini_program_login", PluginInfo.class),

    WE_CHAT_MINI_PROGRAM_LOGIN("we_chat_mini_program_login", PluginInfo.class),

    REQ_TRANSFORMER("req_transformer", PluginInfo.class);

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
