package com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite;

import com.tencent.tsf.femas.common.entity.ServiceInstance;

/**
 * A target instance chosen through a route destination rewrite; it carries that rewrite.
 */
public class RewriteServiceInstance extends ServiceInstance {

    private RouteDestRewrite routeDestRewrite;

    public RouteDestRewrite getRouteDestRewrite() {
        return routeDestRewrite;
    }

    public void setRouteDestRewrite(RouteDestRewrite routeDestRewrite) {
        this.routeDestRewrite = routeDestRewrite;
    }
}
