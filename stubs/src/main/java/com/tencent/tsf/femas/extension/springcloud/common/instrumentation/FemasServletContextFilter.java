package com.tencent.tsf.femas.extension.springcloud.common.instrumentation;

/*
 * Stand-in for the femas Spring Cloud extension's servlet filter: each request runs with the
 * context its headers carry, and the thread is cleared afterwards.
 */

import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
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
        context.reset();
        try {
            context.getSerializeTagsFromRequestMeta(new AbstractRequestMetaUtils() {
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
            chain.doFilter(request, response);
        } finally {
            context.reset();
        }
    }
}
