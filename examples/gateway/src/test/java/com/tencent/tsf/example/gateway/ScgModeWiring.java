package com.tencent.tsf.example.gateway;

import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.adaptor.tsf.entity.Metadata;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.service.TsfStandardRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitProxyRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitRouteRequestHandler;
import com.tencent.tsf.gateway.scg.TsfGatewayScgMode;
import com.tencent.tsf.gateway.scg.aop.FemasReactiveLoadBalancerClientFilterBeanPostProcessor;
import com.tencent.tsf.gateway.scg.aop.TsfGatewayJsonExceptionHandler;
import com.tencent.tsf.gateway.scg.filter.FemasGatewayFilter;
import com.tencent.tsf.gateway.scg.filter.FemasGovernanceWebFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayFirstFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayLastFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayMetaFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayPathRewriteFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayPluginFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayPreFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewaySignFilter;
import com.tencent.tsf.gateway.scg.filter.TsfScgFilter;
import com.tencent.tsf.gateway.scg.filter.route.TsfGatewayRouteChooseFilter;
import com.tencent.tsf.gateway.scg.filter.route.TsfGatewayTagRouteFilter;

import java.util.Collections;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cloud.gateway.filter.factory.StripPrefixGatewayFilterFactory;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;

/**
 * The beans TsfScGatewayConfiguration registers, less the unit filter and the TSF discovery client:
 * that configuration needs both and stays out of the build until they are in (README, "Left out of
 * the build"). Goes when the configuration is registered.
 */
@TestConfiguration(proxyBeanMethods = false)
class ScgModeWiring {

    ScgModeWiring() {
        GatewayEngine.GatewayEngineBuilder.builder().build().start();
    }

    @Bean
    TsfGatewayPathRewriteFilter tsfGatewayPathRewriteFilter() {
        return new TsfGatewayPathRewriteFilter();
    }

    @Bean
    TsfGatewayFirstFilter tsfGatewayFirstFilter() {
        return new TsfGatewayFirstFilter();
    }

    @Bean
    TsfGatewayLastFilter tsfGatewayLastFilter() {
        return new TsfGatewayLastFilter();
    }

    @Bean
    TsfGatewayMetaFilter tsfGatewayMetaFilter() {
        return new TsfGatewayMetaFilter();
    }

    @Bean
    TsfGatewaySignFilter tsfGatewaySignFilter() {
        return new TsfGatewaySignFilter();
    }

    @Bean
    TsfGatewayPreFilter tsfGatewayPreFilter() {
        return new TsfGatewayPreFilter();
    }

    @Bean
    TsfGatewayScgMode tsfGatewayScgMode() {
        return new TsfGatewayScgMode();
    }

    @Bean
    TsfGatewayPluginFilter tsfGatewayPluginFilter() {
        return new TsfGatewayPluginFilter();
    }

    @Bean
    TsfGatewayTagRouteFilter tsfGatewayTagRouteFilter() {
        return new TsfGatewayTagRouteFilter();
    }

    @Bean
    TsfGatewayRouteChooseFilter tsfGatewayRouteChooseFilter() {
        return new TsfGatewayRouteChooseFilter();
    }

    @Bean
    FemasGatewayFilter femasGatewayFilter() {
        return new FemasGatewayFilter();
    }

    @Bean
    TsfScgFilter tsfScgFilter(Metadata metadata) {
        return new TsfScgFilter(metadata, Collections.emptyList());
    }

    @Bean
    static FemasReactiveLoadBalancerClientFilterBeanPostProcessor femasReactiveLoadBalancerClientFilterBeanPostProcessor(
            ApplicationContext applicationContext) {
        return new FemasReactiveLoadBalancerClientFilterBeanPostProcessor(applicationContext);
    }

    @Bean
    TsfStandardRequestHandler tsfStandardRequestHandler() {
        return new TsfStandardRequestHandler();
    }

    @Bean
    TsfUnitProxyRequestHandler tsfUnitProxyRequestHandler() {
        return new TsfUnitProxyRequestHandler();
    }

    @Bean
    TsfUnitRouteRequestHandler tsfUnitRouteRequestHandler() {
        return new TsfUnitRouteRequestHandler();
    }

    @Bean
    RouteLocator tsfRouteLocator(RouteLocatorBuilder builder, StripPrefixGatewayFilterFactory filterFactory) {
        return builder.routes()
                .route("wildcard_tsf_gateway", r -> r.path("/**")
                        .filters(f -> f.filter(filterFactory.apply(c -> c.setParts(1))))
                        .uri("lb://wildcard-tsf-gateway"))
                .build();
    }

    @Bean
    FemasGovernanceWebFilter femasGovernanceWebFilter() {
        return new FemasGovernanceWebFilter();
    }

    @Bean
    @Order(-2)
    TsfGatewayJsonExceptionHandler tsfGatewayJsonExceptionHandler(ServerCodecConfigurer serverCodecConfigurer) {
        TsfGatewayJsonExceptionHandler handler = new TsfGatewayJsonExceptionHandler();
        handler.setMessageReaders(serverCodecConfigurer.getReaders());
        handler.setMessageWriters(serverCodecConfigurer.getWriters());
        return handler;
    }

    @Bean
    Metadata tsfMetadata() {
        return TsfAdaptorContext.getTsfMetadata();
    }
}
