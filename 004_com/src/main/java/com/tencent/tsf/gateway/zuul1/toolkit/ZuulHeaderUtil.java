/*
 * Copies the trace, node and code values stored in a Zuul request context into response headers,
 * and falls back to the response status when no code is stored.
 */
package com.tencent.tsf.gateway.zuul1.toolkit;

import com.netflix.zuul.context.RequestContext;

public class ZuulHeaderUtil {
    public static void buildZuulResponseHeader(RequestContext ctx) {
        if (ctx.get("x-mg-traceid") != null) {
            ctx.addZuulResponseHeader("x-mg-traceid", String.valueOf(ctx.get("x-mg-traceid")));
            ctx.addZuulResponseHeader("X-Request-Id", String.valueOf(ctx.get("x-mg-traceid")));
        }
        if (ctx.get("x-mg-node") != null) {
            ctx.addZuulResponseHeader("x-mg-node", String.valueOf(ctx.get("x-mg-node")));
        }
        if (ctx.get("x-mg-code") != null) {
            ctx.addZuulResponseHeader("x-mg-code", String.valueOf(ctx.get("x-mg-code")));
        } else {
            // The status is read when this runs, so calling it before the final status is set
            // records an earlier one.
            ctx.addZuulResponseHeader("x-mg-code", String.valueOf(ctx.getResponse().getStatus()));
        }
        ctx.addZuulResponseHeader("x-mg-timestamp", String.valueOf(System.currentTimeMillis()));
    }
}
