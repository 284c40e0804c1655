package com.tencent.tsf.femas.api;

/*
 * Stand-in for the femas framework's IExtensionLayer (femas-api): what a client or server
 * integration calls around each invocation, implemented by an adaptor.
 */

import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Response;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import java.util.List;

public interface IExtensionLayer {

    /**
     * Subscribes the governance rules for calls to the service.
     */
    void clientInit(Service service);

    /**
     * The instances the request may go to, after circuit breaking, lanes and routing; null when
     * none is left.
     */
    List<ServiceInstance> chooseServiceInstances(Request request, List<ServiceInstance> instances);

    /**
     * Before a call goes out: writes the context into the request's metas.
     */
    RpcContext beforeClientInvoke(Request request, AbstractRequestMetaUtils headerUtils);

    void afterClientInvoke(Request request, Response response, RpcContext rpcContext);

    /**
     * Before a call is served: reads the context the caller sent; an error status in the result
     * means the call is refused.
     */
    RpcContext beforeServerInvoke(Request request, AbstractRequestMetaUtils headerUtils);

    void afterServerInvoke(Response response, RpcContext rpcContext);
}
