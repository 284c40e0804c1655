/*
 * Registers a Spring Cloud Gateway global filter that carries the TSF trace context across the
 * gateway hop. The configuration applies unless spring.sleuth.gateway.enabled is set to false, and
 * only when the gateway's GlobalFilter class is on the classpath. For each exchange whose matched
 * route has a URI with a host, the filter sets that host as the server service name on a
 * TsfTracingContext. It then stores the context on the exchange under "TSF_TRACE_CONTEXT_KEY"
 * before handing the exchange to the rest of the chain.
 */
package com.tencent.tsf.sleuth.instrument.gateway;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.cloud.sleuth.autoconfig.TraceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * 在这里对跨网关的请求传递 TSF trace 上下文
 */
@Configuration
@ConditionalOnProperty(value = "spring.sleuth.gateway.enabled", matchIfMissing = true)
@ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
@AutoConfigureAfter({TraceAutoConfiguration.class})
public class TraceSpringCloudGatewayAutoConfiguration {

    @Bean
    @Order(0)
    public GlobalFilter tsfTraceGlobalFilter() {
        // The route attribute is set by the gateway's route matching; when it is absent, or the
        // URI has no host, the context is left untouched.
        return (exchange, chain) -> {
            Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            if (null != route && null != route.getUri() && null != route.getUri().getHost()) {
                TsfTracingContext context = (TsfTracingContext) exchange.getAttributes().get("TSF_TRACE_CONTEXT_KEY");
                String serviceName = route.getUri().getHost();

                TsfTracingContext contextSrc = TsfTracingContextHolder.get();
                // With no context on the exchange yet, the thread's holder context is used
                // directly; otherwise the holder's values are copied into the exchange's context,
                // which is then made current so both agree.
                if (null == context) {
                    context = contextSrc;
                } else {
                    TsfTracingContextHolder.copyContext(contextSrc, context);
                    TsfTracingContextHolder.set(context);
                }
                context.setServerServiceName(serviceName);
                exchange.getAttributes().put("TSF_TRACE_CONTEXT_KEY", context);
            }
            // The chain always continues, whether or not a context was recorded.
            return chain.filter(exchange);
        };
    }
}
