package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo;

/**
 * Load balance names an API's rpcExt may give.
 */
public enum LoadBalanceEnum {

    HASH("hash"),

    ROUND_ROBIN("roundRobin");

    private final String name;

    LoadBalanceEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
