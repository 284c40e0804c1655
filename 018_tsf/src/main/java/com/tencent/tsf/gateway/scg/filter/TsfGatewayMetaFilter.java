package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.gateway.core.GatewayRequestContext;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 根据GroupApi的配置在请求头中设置超时时间
 *
 */
public class TsfGatewayMetaFilter extends AbstractTsfGlobalFilter {

  @Override
  public int getOrder() {
    // -2147483518 is Integer.MIN_VALUE + 130, so this filter runs after the sign filter at
    // MIN_VALUE + 110.
    return -2147483518;
  }

  @Override
  public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
    return (boolean) exchange.getAttributeOrDefault("tsf_gateway_route_mode", true)
        && (boolean) exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true);
  }

  @Override
  public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
    ServerHttpRequest.Builder builder = exchange.getRequest().mutate();
    // 设置服务内请求超时时间
    GatewayRequestContext tsfRequestContext = exchange.getAttribute(
        "TsfGatewayRequestContext");
    if (tsfRequestContext != null) {
      // 移除请求中原有的超时header
      builder.headers(httpHeaders -> {
        // A timeout header from the caller is dropped even when the API has no timeout, so only
        // the gateway's value can reach the service.
        if (httpHeaders.containsKey("x-mg-timeout")) {
          httpHeaders.remove("x-mg-timeout");
        }
      });
      GroupApi groupApi = tsfRequestContext.getGroupApi();
      Integer timeout = groupApi.getTimeout();
      //GroupApi信息中配置的timeout有效时，在http请求头中传递超时时间
      if (timeout != null && timeout > 0) {
        builder.header("x-mg-timeout", timeout.toString());
      }
    }

    ServerHttpRequest host = builder.build();
    return chain.filter(exchange.mutate().request(host).build());
  }

}
