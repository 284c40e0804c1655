/*
 * Reads the TSF-Unit request header and asks the unit service singleton for a matching unit proxy
 * rule. Any result is stored in Zuul's request context under tsf_gateway_unit_proxy_info for later
 * filters. Like the other gateway filters, it runs unless the chain flag has been set to false.
 */
package com.tencent.tsf.gateway.zuul1.filter.pre;

import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.tencent.tsf.gateway.core.constant.TsfGatewayFilterOrderConstants;
import com.tencent.tsf.gateway.zuul1.filter.TsfGatewayZuulFilter;
import com.tencent.tsf.unit.model.proxy.TsfUnitProxyInfo;
import com.tencent.tsf.unit.service.TsfUnitService;

public class TsfGatewayUnitPreFilter extends TsfGatewayZuulFilter {

    public TsfGatewayUnitPreFilter(){

    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return TsfGatewayFilterOrderConstants.ZUUL_UNIT_ORDER;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        return ctx.getBoolean("tsf_gateway_filter_chain", true);
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext ctx = RequestContext.getCurrentContext();

        //获取http请求中的unit属性
        String unitAttr = ctx.getRequest().getHeader("TSF-Unit");
        // The header may be absent, in which case null is passed on. A null result leaves the
        // context key unset rather than storing null.
        TsfUnitProxyInfo tsfUnitProxyInfo = TsfUnitService.getInstance().checkUnitProxyRuleForGateway(unitAttr);
        if(tsfUnitProxyInfo != null) {
            ctx.set("tsf_gateway_unit_proxy_info", tsfUnitProxyInfo);
        }
        return null;
    }
}
