package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Dubbo调用参数构造接口
 */
public interface DubboParamResolveService {
    /**
     * 构造参数
     *
     * @param requestContent 请求参数
     * @param contentFormat  请求参数格式
     * @return Pair参数对象
     */
    Pair<String[], Object[]> buildParameter(String requestContent, String contentFormat);
}
