package com.tencent.tsf.femas.extension.springcloud.common.instrumentation;

/*
 * Stand-in for the femas Spring Cloud extension's servlet filter: each request runs through the
 * extension layer, which reads the context its headers carry and may refuse it (e.g. past a rate
 * limit: the error status's HTTP code); the thread is cleared afterwards.
 */

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.api.IExtensionLayer;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Response;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class FemasServletContextFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        Context context = ContextFactory.getContextInstance();
        IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();
        context.reset();
        try {
            Request femasRequest = new Request();
            femasRequest.setInterfaceName(request.getRequestURI());
            RpcContext rpcContext = extensionLayer.beforeServerInvoke(femasRequest, new AbstractRequestMetaUtils() {
                @Override
                public String getRequestMeta(String name) {
                    return request.getHeader(name);
                }

                @Override
                public Map<String, String> getPrefixRequestMetas(String prefix) {
                    Map<String, String> metas = new HashMap<>();
                    for (String name : Collections.list(request.getHeaderNames())) {
                        if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
                            metas.put(name, request.getHeader(name));
                        }
                    }
                    return metas;
                }
            });
            Response femasResponse = new Response();
            try {
                ErrorStatus errorStatus = rpcContext.getErrorStatus();
                if (errorStatus != null) {
                    femasResponse.setErrorStatus(errorStatus);
                    response.sendError(Integer.parseInt(errorStatus.StatusCode()), errorStatus.getMessage());
                } else {
                    chain.doFilter(request, response);
                }
            } catch (IOException | ServletException | RuntimeException e) {
                femasResponse.setError(e);
                femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
                throw e;
            } finally {
                extensionLayer.afterServerInvoke(femasResponse, rpcContext);
            }
        } finally {
            context.reset();
        }
    }
}
