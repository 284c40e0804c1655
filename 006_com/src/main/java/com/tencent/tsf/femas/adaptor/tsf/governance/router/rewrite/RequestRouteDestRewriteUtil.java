package com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite;

/**
 * The destination rewrite the route rules chose for the call being routed on this thread.
 */
public class RequestRouteDestRewriteUtil {

    private static final ThreadLocal<RouteDestRewrite> ROUTE_DEST_REWRITE = new ThreadLocal<>();

    public static RouteDestRewrite getRouteDestRewrite() {
        return ROUTE_DEST_REWRITE.get();
    }

    /**
     * Null clears it.
     */
    public static void setRouteDestRewrite(RouteDestRewrite routeDestRewrite) {
        if (routeDestRewrite == null) {
            ROUTE_DEST_REWRITE.remove();
        } else {
            ROUTE_DEST_REWRITE.set(routeDestRewrite);
        }
    }
}
