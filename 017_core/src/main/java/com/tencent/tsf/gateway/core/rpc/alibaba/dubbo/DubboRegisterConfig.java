package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo;

import com.tencent.tsf.gateway.core.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the gateway's Dubbo references find their providers: the Consul registry at
 * tsf_consul_ip:tsf_consul_port, as the gateway application.
 */
public enum DubboRegisterConfig {

    INSTANCE;

    public String getApplicationName() {
        return ConfigUtil.getProperty("spring.application.name", "tsf-gateway");
    }

    public Map<String, String> getParameters() {
        return new HashMap<>();
    }

    public String getRegisterAddress() {
        return "consul://" + ConfigUtil.getProperty("tsf_consul_ip", "127.0.0.1") + ":"
                + ConfigUtil.getProperty("tsf_consul_port", "8500");
    }
}
