/*
 * Stamps response headers with the elapsed time since the request start, the current status code,
 * the server time and any extra headers queued in the exchange attributes, then hands the exchange
 * on and logs the elapsed time once the rest of the chain completes. It reads the attributes
 * TsfRequestStartTime and TsfGatewayResponseHeader, which other code in the exchange must set
 * beforehand.
 */
package com.tencent.tsf.gateway.scg.filter;

import com.tencent.tsf.gateway.scg.AbstractTsfGlobalFilter;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class TsfGatewayLastFilter extends AbstractTsfGlobalFilter {
    private static final Log logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

    @Override
    public int getOrder() {
        // The highest possible order value gives this filter the lowest precedence among ordered
        // global filters.
        int filterOrder = Integer.MAX_VALUE;
        return filterOrder;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // An absent flag defaults to true, so the filter runs unless the attribute was set to
        // false.
        return (boolean) exchange.getAttributeOrDefault("tsf_gateway_filter_chain", true);
    }

    @Override
    public Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // 从contextMap中获取任务开始执行的时间，由最开始的filter添加到map中
        // 当前时间
        Long now = System.currentTimeMillis();
        // When the start time is missing, both the span header and the debug log are skipped.
        Long startTime = (Long) exchange.getAttribute("TsfRequestStartTime");
        if (startTime != null) {
            // 总耗时
            Long executeTime = now - startTime;
            // 将总耗时放入响应头返回
            exchange.getResponse().getHeaders().add("x-mg-span", String.valueOf(executeTime));
        }
        // 将http状态码返回给调用者
        HttpStatus statusCode = exchange.getResponse().getStatusCode();
        // Read before the downstream call, so it holds only what earlier filters set; null is
        // reported as 200.
        exchange.getResponse().getHeaders().add("x-mg-code", String.valueOf((statusCode == null ? HttpStatus.OK : statusCode).value()));
        // 将当前服务器时间返回给调用者
        exchange.getResponse().getHeaders().add("x-mg-timestamp", String.valueOf(now));
        // The headers are appended with add, so a key that is already present gains a second value
        // rather than being replaced.
        Object attribute = exchange.getAttribute("TsfGatewayResponseHeader");
        if (attribute != null) {
            Map<String, String> attributeMap = (Map<String, String>) attribute;
            attributeMap.forEach((k, v) -> {
                exchange.getResponse().getHeaders().add(k, v);
            });
        }
        // The logged span reuses the same now captured before the downstream call. For example,
        // start 1000 and now 1250 give 250ms in both header and log, however long downstream
        // takes.
        return chain.filter(exchange).then(
                Mono.fromRunnable(() -> {
                    // mono，按顺序执行

                    if (startTime != null) {
                        // 计算耗时时间
                        long executeTime = now - startTime;
                        // 打印请求url以及耗时时间
                        logger.debug("execute request api : " + exchange.getRequest().getURI().getPath() + " span " + executeTime + "ms");
                    }
                })
        );
    }
}
