package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.util.IdGenerator;
import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;
import com.tencent.tsf.unit.core.TencentUnitContext;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 重置请求上下文，并生成traceId写入exchange属性和响应头
 *
 */
public class TsfGatewayFirstFilter extends AbstractTsfGlobalFilter {

  /**
   * 最高优先级
   */
  @Override
  public int getOrder() {
    // Integer.MIN_VALUE puts this filter ahead of every other ordered filter, so the context is
    // reset before any other filter reads it.
    return Integer.MIN_VALUE;
  }

  @Override
  public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
    // A missing attribute counts as true, so the filter runs unless an earlier step set
    // tsf_gateway_filter_chain to false.
    return (boolean) exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true);
  }

  @Override
  public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
    // 清空上下文开始下游
    ContextFactory.getContextInstance().reset();
    //从exchange属性中获取RPC上下文信息并清除
    Object rpcInfoMap = exchange.getAttributes().get("TSF_RPC_INFO_MAP");
    // The attribute is removed right after it is read, so the RPC context is restored from it only
    // once per exchange.
    exchange.getAttributes().remove("TSF_RPC_INFO_MAP");
    if (rpcInfoMap != null) {
      ContextFactory.getContextInstance().restoreRpcContext(rpcInfoMap);
    }
    //清空TencentUnitContext的所有数据
    TencentUnitContext.removeAll();
    ServerHttpRequest servletRequest = exchange.getRequest();
    HttpHeaders headers = servletRequest.getHeaders();
    // A trace id sent by the caller is kept; a new one is generated only when the header is absent
    // or empty.
    String traceId = headers.getFirst("x-mg-traceid");
    if (StringUtils.isEmpty(traceId)) {
      traceId = IdGenerator.generate();
    }
    //在exchange中添加网关请求开始的时间和traceId
    exchange.getAttributes().put("x-mg-traceid", traceId);
    exchange.getAttributes().put("TsfRequestStartTime", System.currentTimeMillis());
    if (StringUtils.isEmpty(traceId)) {
      traceId = IdGenerator.generate();
    }
    exchange.getAttributes().put("x-mg-traceid", traceId);
    //在response的header中回放traceId
    exchange.getResponse().getHeaders().add("x-mg-traceid", traceId);
    // Both response headers carry the same trace id.
    exchange.getResponse().getHeaders().add("X-Request-Id", traceId);

    String nodeId = GatewayEngine.getEngine().getGatewayConfig().getNodeId();
    if (!StringUtils.isEmpty(nodeId)) {
      //在response的header中回放网关节点名称
      exchange.getResponse().getHeaders().add("x-mg-node", nodeId);
    }
    return chain.filter(exchange);
  }
}
