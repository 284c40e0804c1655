/*
 * Routes an API's RPC client setup to the RpcClientConfig registered for its RPC type, and can
 * clear all registered configs. A single, lazily created instance registers the Dubbo config under
 * its name when it is constructed.
 */
package com.tencent.tsf.gateway.core.rpc;

import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.DubboRpcClientConfig;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public final class RpcClientManager {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Map<String, RpcClientConfig> rpcClientConfigMap = new ConcurrentHashMap<>();

    private RpcClientManager() {
        logger.debug("RpcClientManager construct");
        init();
    }

    public static RpcClientManager getInstance() {
        return RpcClientManagerInstance.INSTANCE;
    }

    static class RpcClientManagerInstance {
        /**
         * Built on the first getInstance call; class initialization makes this single construction
         * thread-safe.
         */
        static final RpcClientManager INSTANCE = new RpcClientManager();
    }

    private void init() {
        rpcClientConfigMap.put(DubboRpcClientConfig.getInstance().getName(), DubboRpcClientConfig.getInstance());
    }

    public void initRpcClientConfig(final GroupApi groupApi) {
        // Returns silently when the API is null, has no RPC type, or names a type that is not
        // registered; the lookup matches the type string exactly.
        if (groupApi == null || StringUtils.isEmpty(groupApi.getRpcType()) ||
                !rpcClientConfigMap.containsKey(groupApi.getRpcType())) {
            return;
        }
        RpcClientConfig rpcClientConfig = rpcClientConfigMap.get(groupApi.getRpcType());
        // The return value is dropped, so this call only prepares the config's own state.
        rpcClientConfig.initRpcClient(groupApi);
    }

    /**
     * 清空所有缓存
     */
    public void clear() {
        if (CollectionUtils.isEmpty(rpcClientConfigMap)) {
            return;
        }
        for (Map.Entry<String, RpcClientConfig> entry : rpcClientConfigMap.entrySet()) {
            entry.getValue().clear();
        }
    }
}
