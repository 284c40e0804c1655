/*
 * Builds Dubbo call parameters by delegating the body and parameter-type string to RpcParamUtils
 * and returning its pair unchanged.
 */
package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param;

import com.tencent.tsf.gateway.core.rpc.RpcParamUtils;

import org.apache.commons.lang3.tuple.Pair;

public class DefaultDubboParamResolveServiceImpl implements DubboParamResolveService {
    @Override
    public Pair<String[], Object[]> buildParameter(String body, String parameterTypes) {
        return RpcParamUtils.buildParameters(body, parameterTypes);
    }
}
