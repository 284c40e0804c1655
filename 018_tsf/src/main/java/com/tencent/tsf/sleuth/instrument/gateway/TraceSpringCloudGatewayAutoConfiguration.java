/*
 * Active only when the gateway's GlobalFilter class is on the classpath and
 * spring.sleuth.gateway.enabled is not false (an absent property counts as enabled), and it is
 * ordered after the Brave auto-configuration.
 */
package com.tencent.tsf.sleuth.instrument.gateway;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * 注册一个全局 GlobalFilter，从请求属性 TsfContextApiServiceName 中获取服务名，
 * 非空时将其设置为 TSF Trace 的 server 服务名。
 */
@Configuration
@ConditionalOnProperty(value = "spring.sleuth.gateway.enabled", matchIfMissing = true)
@ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
@AutoConfigureAfter(name = "org.springframework.cloud.sleuth.autoconfig.brave.BraveAutoConfiguration")
public class TraceSpringCloudGatewayAutoConfiguration {
    /**
     * Order 0 places this filter among other global filters by precedence, so lower-ordered
     * filters run before it.
     */
    @Bean
    @Order(0)
    public GlobalFilter tsfTraceGlobalFilter() {
        return (exchange, chain) -> {
            String tsfContextApiServiceName =
                    (String) exchange.getAttribute("TsfContextApiServiceName");
            // A null or empty attribute skips the update, so any server service name already on
            // the context stays as it was.
            if (null != tsfContextApiServiceName && !tsfContextApiServiceName.isEmpty()) {
                TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
                tsfTracingContext.setServerServiceName(tsfContextApiServiceName);
            }
            // The exchange is passed on unchanged in every case.
            return chain.filter(exchange);
        };
    }
}
