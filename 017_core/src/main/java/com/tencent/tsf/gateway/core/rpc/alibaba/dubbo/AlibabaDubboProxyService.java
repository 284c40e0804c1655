/*
 * Performs a Dubbo generic call for a gateway API. It fetches or builds the cached reference for
 * the API id, turns the request body into parameter types and values, and invokes the configured
 * method by name.
 */
package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.service.GenericException;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param.DubboParamResolveService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlibabaDubboProxyService {

    private final DubboParamResolveService dubboParamResolveService;
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public AlibabaDubboProxyService(final DubboParamResolveService dubboParamResolveService) {
        this.dubboParamResolveService = dubboParamResolveService;
    }

    public Object genericInvoker(final String body, final GroupApi groupApi) {

        // This get never returns null: a missing key loads a blank ReferenceConfig with no
        // interface, which the check below treats as not yet built.
        ReferenceConfig<GenericService> reference = DubboRpcClientConfig.getInstance().get(groupApi.getApiId());

        if (Objects.isNull(reference) || StringUtils.isEmpty(reference.getInterface())) {
            // The built reference is put over the placeholder, which the removal listener then
            // destroys; invalidating here could destroy a reference another call has just built.
            reference = DubboRpcClientConfig.getInstance().initRpcClient(groupApi);
        }
        // This line sits outside the try, so a failure while obtaining the proxy propagates
        // unchanged instead of becoming a remote-request error.
        GenericService genericService = reference.get();
        try {

            // buildReferenceConfig sets this from the API's rpcExt JSON; without it the method
            // name and parameter types are unknown.
            DubboRpcClientConfig.DubboParamExtInfo rpcExtObj = (DubboRpcClientConfig.DubboParamExtInfo) groupApi.getRpcExtObj();
            if (rpcExtObj == null) {
                throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "rpcExt");
            }
            Pair<String[], Object[]> pair;
            // An empty body invokes the method with no arguments.
            if (dubboBodyIsEmpty(body)) {
                pair = new ImmutablePair<>(new String[0], new Object[0]);
            } else {
                pair = dubboParamResolveService.buildParameter(body, rpcExtObj.getParameterTypes());
            }
            return genericService.$invoke(rpcExtObj.getMethodName(), pair.getLeft(), pair.getRight());
        } catch (GenericException e) {
            logger.error("dubbo invoker have exception", e);
            // Only GenericException is mapped here; other runtime exceptions from the call pass
            // through.
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_REMOTE_REQUEST_INVALID, e.getExceptionMessage());
        }
    }

    private boolean dubboBodyIsEmpty(final String body){
         // Only these four exact strings count as empty; a body of whitespace such as " " still
         // goes to parameter resolution.
         return null==body || "".equals(body) || "{}".equals(body) ||"null".equals(body);
    }
}
