package com.tencent.tsf.gateway.core.rpc;

import com.tencent.tsf.gateway.core.model.GroupApi;

/**
 * rpc接口
 *
 */
public interface RpcClientConfig<T> {

    /**
     * 获取rpc类型
     *
     * @return rpc类型, 如: dubbo
     */
    String getName();

    /**
     * 初始化rpc客户端
     *
     * @param groupApi api信息
     * @return rpc客户端
     */
    T initRpcClient(final GroupApi groupApi);

    /**
     * 清空所有工作
     */
    void clear();
}
