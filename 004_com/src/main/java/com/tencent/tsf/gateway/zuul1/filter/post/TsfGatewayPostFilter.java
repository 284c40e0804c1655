/*
 * Completes a successfully routed response by adding the standard gateway headers, an x-mg-span
 * elapsed-time header and any headers collected from plugins. It then logs the API and its
 * duration at debug level. It reads the start time, plugin headers, URI and trace id that the pre
 * filters stored in the request context.
 */
package com.tencent.tsf.gateway.zuul1.filter.post;

import com.netflix.zuul.context.RequestContext;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;
import com.tencent.tsf.gateway.zuul1.toolkit.ZuulHeaderUtil;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TsfGatewayPostFilter extends TsfGatewayZuulFilter {

    //logger
    private static final Log logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

    @Override
    public String filterType() {
        return "post";
    }

    @Override
    public int filterOrder() {
        // A high post order makes this run after post filters with lower order values.
        return 999;
    }

    @Override
    public boolean shouldFilter() {
        // Skips once forwarding has been turned off, for example by the error filter, which writes
        // its own headers.
        return RequestContext.getCurrentContext().sendZuulResponse();
    }

    @Override
    public Object run() {
        ZuulHeaderUtil.buildZuulResponseHeader(RequestContext.getCurrentContext());
        RequestContext ctx = RequestContext.getCurrentContext();
        Object startTime = ctx.get("TsfRequestStartTime");
        // Without a start time, only the standard headers are added; the span and plugin headers
        // are skipped as well.
        if (startTime == null) {
            return null;
        }
        long endTime = System.currentTimeMillis();
        // The cast relies on the auth pre filter storing a Long; for example, a start of 1000 and
        // an end of 1250 give "250".
        long span = endTime - (Long) startTime;
        ctx.getResponse().addHeader("x-mg-span", String.valueOf(span));
        // add tsf response headers 插件返回的 header
        Object responseHeader = ctx.get("TsfGatewayResponseHeader");
        if (responseHeader != null) {
            // The map is the one TsfGatewayPluginPreFilter stores after merging the response
            // headers from all plugins.
            Map<String, String> headerMap = (Map<String, String>) responseHeader;
            headerMap.forEach((k, v) -> ctx.getResponse().addHeader(k, v));
        }
        //print api log
        Object requestUri = ctx.get("TsfGatewayRequestUri");
        Object traceId = ctx.get("x-mg-traceid");
        if(null != requestUri){
            // The trace id prefix is added only when one is present.
            logger.debug((traceId != null ? "["+String.valueOf(traceId)+"]" : "") + "execute request api : " + requestUri + " span " + span + "ms");
        }
        return null;
    }
}
