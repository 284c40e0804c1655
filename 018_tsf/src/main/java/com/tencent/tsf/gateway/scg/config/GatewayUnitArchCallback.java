package com.tencent.tsf.gateway.scg.config;

import com.tencent.tsf.unit.core.callback.UnitArchCallback;

/**
 * The gateway, by its application name, told when the unit layout changes.
 */
public class GatewayUnitArchCallback implements UnitArchCallback {

    private final String applicationName;

    public GatewayUnitArchCallback(String applicationName) {
        this.applicationName = applicationName;
    }
}
