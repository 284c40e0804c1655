package com.tencent.tsf.femas.governance.plugin.config;

/*
 * Stand-in for the femas framework's config handler plugin (femas-governance): an adaptor reads the
 * rules of one kind for a service from its config store and keeps the governance managers current.
 * Implementations are named in META-INF/services/com.tencent.tsf.femas.governance.plugin.config.ConfigHandler.
 */

import com.tencent.tsf.femas.common.entity.Service;

public interface ConfigHandler {

    /**
     * @param type a ConfigHandlerTypeEnum type
     */
    void subscribeServiceConfig(String type, Service service);
}
