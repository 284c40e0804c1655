package com.tencent.tsf.gateway.scg;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.gateway.TsfGatewayMode;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Spring Cloud Gateway Enabler
 *
 */
public class TsfGatewayScgMode extends AbstractTsfGlobalFilter implements TsfGatewayMode {

	private final ThreadLocal<ServerWebExchange> exchange = new ThreadLocal<>();

	@Override
	public int getOrder() {
		// Equals Integer.MIN_VALUE + 101; lower Ordered values run first, so this filter sits near
		// the front of the chain.
		return -2147483547;
	}

	@Override
	public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
		return true;
	}

	@Override
	public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
		// Keeps this thread's exchange so the TsfGatewayMode getters below can read its attributes.
		this.exchange.set(exchange);
		return chain.filter(exchange);
	}

	public String gatewayMode() {
		return "scg";
	}

	public boolean isGatewayMode() {
		Boolean isProxy = (Boolean) exchange.get().getAttributes().get("tsf_gateway_request_proxy");
		// A missing attribute counts as false, so unboxing never sees null.
		return isProxy != null && isProxy;
	}

	public String getDownstreamServiceName() {
		Object serviceName = exchange.get().getAttribute("TsfContextApiServiceName");
		// A null or empty attribute falls back to the service name held in the core context.
		return StringUtils.isEmpty(serviceName) ? TsfCoreContextHolder.get().getDownstreamServiceName() : String.valueOf(serviceName);
	}

	public String getDownstreamNamespaceId() {
		Object namespaceId = exchange.get().getAttribute("TsfContextApiNamespaceId");
		return StringUtils.isEmpty(namespaceId) ? TsfContext.getNamespaceId() : String.valueOf(namespaceId);
	}

}
