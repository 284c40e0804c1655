package com.tencent.tsf.example.zuul;

import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.constant.PluginType;
import com.tencent.tsf.gateway.core.plugin.GatewayPluginFactory;
import com.tencent.tsf.gateway.core.plugin.JwtGatewayPlugin;
import com.tencent.tsf.gateway.core.service.TsfStandardRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitProxyRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitRouteRequestHandler;
import com.tencent.tsf.gateway.zuul1.TsfGatewayZuulMode;
import com.tencent.tsf.gateway.zuul1.filter.error.TsfGatewayErrorFilter;
import com.tencent.tsf.gateway.zuul1.filter.post.TsfGatewayPostFilter;
import com.tencent.tsf.gateway.zuul1.filter.pre.TsfGatewayAuthPreFilter;
import com.tencent.tsf.gateway.zuul1.filter.pre.TsfGatewayMetaPreFilter;
import com.tencent.tsf.gateway.zuul1.filter.pre.TsfGatewayPathRewriteFilter;
import com.tencent.tsf.gateway.zuul1.filter.pre.TsfGatewayPluginPreFilter;
import com.tencent.tsf.gateway.zuul1.filter.pre.TsfGatewaySecurityPreFilter;
import com.tencent.tsf.gateway.zuul1.filter.pre.TsfGatewayUnitPreFilter;
import com.tencent.tsf.gateway.zuul1.filter.route.TsfGatewayRouteChooseFilter;
import com.tencent.tsf.gateway.zuul1.filter.route.TsfGatewayTagClearRouteFilter;
import com.tencent.tsf.gateway.zuul1.filter.route.TsfGatewayTagRouteFilter;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * The beans TsfGatewayConfiguration registers, less the Dubbo filter and the plugins not used
 * here: that configuration needs the Dubbo filter, which stays out of the build until the gateway
 * core's Dubbo utilities are in (README, "Left out of the build"). Goes when the configuration is
 * registered.
 */
@TestConfiguration(proxyBeanMethods = false)
class ZuulModeWiring {

    ZuulModeWiring() {
        System.setProperty("hystrix.command.default.circuitBreaker.enabled", "false");
        GatewayEngine.GatewayEngineBuilder.builder().build().start();
    }

    @Bean
    TsfGatewayErrorFilter tsfGatewayErrorFilter() {
        return new TsfGatewayErrorFilter();
    }

    @Bean
    TsfGatewayPathRewriteFilter tsfGatewayPathRewriteFilter() {
        return new TsfGatewayPathRewriteFilter();
    }

    @Bean
    TsfGatewayPostFilter tsfGatewayPostFilter() {
        return new TsfGatewayPostFilter();
    }

    @Bean
    TsfGatewaySecurityPreFilter tsfGatewaySecurityPreFilter() {
        return new TsfGatewaySecurityPreFilter();
    }

    @Bean
    TsfGatewayUnitPreFilter tsfGatewayUnitPreFilter() {
        return new TsfGatewayUnitPreFilter();
    }

    @Bean
    TsfGatewayAuthPreFilter tsfGatewayAuthPreFilter() {
        return new TsfGatewayAuthPreFilter();
    }

    @Bean
    TsfGatewayPluginPreFilter tsfGatewayPluginPreFilter() {
        return new TsfGatewayPluginPreFilter();
    }

    @Bean
    TsfGatewayMetaPreFilter tsfGatewayMetaPreFilter() {
        return new TsfGatewayMetaPreFilter();
    }

    @Bean
    TsfGatewayZuulMode tsfGatewayZuulMode() {
        return new TsfGatewayZuulMode();
    }

    @Bean
    GatewayModeHolder gatewayModeHolder(TsfGatewayZuulMode tsfGatewayZuulMode) {
        return new GatewayModeHolder(tsfGatewayZuulMode);
    }

    @Bean(destroyMethod = "close")
    GatewayPluginFactory gatewayPluginFactory() {
        GatewayPluginFactory gatewayPluginFactory = new GatewayPluginFactory();
        gatewayPluginFactory.putGatewayPlugin(PluginType.JWT.getType(), new JwtGatewayPlugin());
        return gatewayPluginFactory;
    }

    @Bean
    TsfGatewayTagRouteFilter tsfGatewayTagRouteFilter() {
        return new TsfGatewayTagRouteFilter();
    }

    @Bean
    TsfGatewayTagClearRouteFilter tsfGatewayTagClearRouteFilter() {
        return new TsfGatewayTagClearRouteFilter();
    }

    @Bean
    TsfGatewayRouteChooseFilter tsfGatewayRouteChooseFilter() {
        return new TsfGatewayRouteChooseFilter();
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
}
