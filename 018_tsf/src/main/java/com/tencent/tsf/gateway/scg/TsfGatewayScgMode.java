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
		// Keeps this thread's exchange so the TsfGatewayMode getters below can read its attributes,
		// until the request is done.
		this.exchange.set(exchange);
		return chain.filter(exchange).doFinally(signal -> {
			if (this.exchange.get() == exchange) {
				this.exchange.remove();
			}
		});
	}

	public String gatewayMode() {
		return "scg";
	}

	public boolean isGatewayMode() {
		ServerWebExchange exchange = this.exchange.get();
		// A missing request or attribute counts as false, so unboxing never sees null.
		Boolean isProxy = exchange == null ? null : (Boolean) exchange.getAttributes().get("tsf_gateway_request_proxy");
		return isProxy != null && isProxy;
	}

	public String getDownstreamServiceName() {
		ServerWebExchange exchange = this.exchange.get();
		Object serviceName = exchange == null ? null : exchange.getAttribute("TsfContextApiServiceName");
		// No request, or a null or empty attribute, falls back to the service name held in the core context.
		return StringUtils.isEmpty(serviceName) ? TsfCoreContextHolder.get().getDownstreamServiceName() : String.valueOf(serviceName);
	}

	public String getDownstreamNamespaceId() {
		ServerWebExchange exchange = this.exchange.get();
		Object namespaceId = exchange == null ? null : exchange.getAttribute("TsfContextApiNamespaceId");
		return StringUtils.isEmpty(namespaceId) ? TsfContext.getNamespaceId() : String.valueOf(namespaceId);
	}

}
