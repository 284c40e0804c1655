package com.tencent.tsf.femas.governance.plugin.config.enums;

/*
 * Stand-in for the femas framework's ConfigHandlerTypeEnum (femas-governance): the kinds of
 * governance rules a service subscribes to.
 */
public enum ConfigHandlerTypeEnum {
    CIRCUIT_BREAKER("circuitbreaker"),
    LANE("lane"),
    ROUTER("route"),
    LOAD_BALANCER("loadbalance"),
    RATE_LIMIT("ratelimit");

    private final String type;

    ConfigHandlerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
