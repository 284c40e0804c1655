/*
 * Abstract base tying the gateway's filters to Zuul's ZuulFilter contract.
 */
package com.tencent.tsf.gateway.zuul1.filter;

import com.netflix.zuul.ZuulFilter;

public abstract class TsfGatewayZuulFilter extends ZuulFilter {

}
