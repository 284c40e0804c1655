package com.tencent.tsf.femas.extension.springcloud.common.instrumentation.resttemplate;

/*
 * Stand-in for the femas Spring Cloud extension's RestTemplate interceptor: runs each call through
 * the extension layer, which writes the context of the current thread into the headers (values
 * URL-encoded), and tells the layer how the call ended. It goes first, before load balancing, so
 * the call's femas request (target: the URI's host, a service name) is there while an instance is
 * chosen.
 */

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.api.IExtensionLayer;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Response;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.extension.springcloud.common.instrumentation.FemasClientCalls;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class FemasRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        AbstractRequestMetaUtils headerUtils = FemasClientCalls.headerWriter(request.getHeaders()::set);
        IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();
        Request femasRequest = FemasClientCalls.request(request.getURI().getHost(), request.getURI().getPath());
        extensionLayer.clientInit(femasRequest.getTargetService());
        Context.setFemasRpcRequest(femasRequest);
        RpcContext rpcContext = extensionLayer.beforeClientInvoke(femasRequest, headerUtils);
        Response femasResponse = new Response();
        try {
            ClientHttpResponse response = execution.execute(request, body);
            if (response.getRawStatusCode() >= 500) {
                femasResponse.setError(new IllegalStateException("HTTP " + response.getRawStatusCode()));
                femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
            }
            return response;
        } catch (IOException | RuntimeException e) {
            femasResponse.setError(e);
            femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
            throw e;
        } finally {
            extensionLayer.afterClientInvoke(femasRequest, femasResponse, rpcContext);
            Context.cleanFemasRpcRequest();
        }
    }
}
