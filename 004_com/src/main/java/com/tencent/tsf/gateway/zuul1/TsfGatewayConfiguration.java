/*
 * Registers the Spring beans of a Zuul-based gateway: error, pre, route, post and Dubbo filters,
 * request handlers, gateway plugins and a mode object. Every bean except the eager-load lifecycle
 * bean is conditional on a missing bean, so an application can replace any of them by declaring
 * its own. Plugin beans made here are injected into the plugin factory, which keys each by its
 * plugin type. The Dubbo filter wraps a proxy service built around whichever parameter resolver is
 * available, which by default is the one declared here. After injection, init sets default Hystrix
 * system properties and starts the gateway engine.
 */
package com.tencent.tsf.gateway.zuul1;

import brave.Tracing;

import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.GatewaySmartLifeCycle;
import com.tencent.tsf.gateway.core.constant.PluginType;
import com.tencent.tsf.gateway.core.plugin.GatewayPluginFactory;
import com.tencent.tsf.gateway.core.plugin.JwtGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.OAuthGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.QQMiniProgramLoginGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.TagGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.WeChatMiniProgramLoginGatewayPlugin;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.AlibabaDubboProxyService;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param.DefaultDubboParamResolveServiceImpl;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param.DubboParamResolveService;
import com.tencent.tsf.gateway.core.service.TsfStandardRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitProxyRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitRouteRequestHandler;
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
import com.tencent.tsf.gateway.zuul1.filter.rpc.TsfGatewayDubboFilter;

import java.lang.invoke.MethodHandles;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.gateway.TsfGatewayMode;
import org.springframework.util.StringUtils;

/**
 * The condition names the class as a string, so the configuration is skipped without loading Zuul
 * types when Zuul is not on the classpath.
 */
@Configuration
@ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
public class TsfGatewayConfiguration {

    /**
     * MethodHandles.lookup().lookupClass() resolves to this class, so log lines carry this class's
     * name.
     */
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayErrorFilter tsfGatewayErrorFilter() {
        return new TsfGatewayErrorFilter();
    }

    /**
     * SearchStrategy.ALL also checks ancestor contexts, so a resolver declared in a parent context
     * suppresses this default.
     */
    @Bean
    @ConditionalOnMissingBean(value = DubboParamResolveService.class, search = SearchStrategy.ALL)
    public DubboParamResolveService defaultDubboParamResolveService() {
        return new DefaultDubboParamResolveServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayDubboFilter tsfGatewayDubboFilter(final ObjectProvider<DubboParamResolveService> dubboParamResolveService) {
        return new TsfGatewayDubboFilter(new AlibabaDubboProxyService(dubboParamResolveService.getIfAvailable()));
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayPathRewriteFilter tsfGatewayPathRewriteFilter() {
        return new TsfGatewayPathRewriteFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayPostFilter tsfGatewayPostFilter() {
        return new TsfGatewayPostFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewaySecurityPreFilter tsfGatewaySecurityPreFilter() {
        return new TsfGatewaySecurityPreFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayUnitPreFilter tsfGatewayUnitPreFilter() {
        return new TsfGatewayUnitPreFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayAuthPreFilter tsfGatewayAuthPreFilter() {
        return new TsfGatewayAuthPreFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayPluginPreFilter tsfGatewayPluginPreFilter() {
        return new TsfGatewayPluginPreFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayMetaPreFilter tsfGatewayMetaPreFilter() {
        return new TsfGatewayMetaPreFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public ApplicationPidFileWriter applicationPidFileWriter() {
        return new ApplicationPidFileWriter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayMode tsfGatewayZuulMode() {
        return new TsfGatewayZuulMode();
    }

    /**
     * Spring calls close on the factory when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnMissingBean
    public GatewayPluginFactory gatewayPluginFactory(TagGatewayPlugin tagGatewayPlugin,
                                                     OAuthGatewayPlugin oAuthGatewayPlugin, JwtGatewayPlugin jwtGatewayPlugin,
                                                     QQMiniProgramLoginGatewayPlugin qqMiniProgramLoginGatewayPlugin,
                                                     WeChatMiniProgramLoginGatewayPlugin weChatMiniProgramLoginGatewayPlugin) {
        GatewayPluginFactory gatewayPluginFactory = new GatewayPluginFactory();
        // Each plugin is stored under the string from its PluginType, which is the key used for
        // lookup later.
        gatewayPluginFactory.putGatewayPlugin(PluginType.OAUTH.getType(), oAuthGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.JWT.getType(), jwtGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.TAG.getType(), tagGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.QQ_MINI_PROGRAM_LOGIN.getType(), qqMiniProgramLoginGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.WE_CHAT_MINI_PROGRAM_LOGIN.getType(), weChatMiniProgramLoginGatewayPlugin);
        return gatewayPluginFactory;
    }

    @Bean
    @ConditionalOnMissingBean
    public TagGatewayPlugin tagGatewayPlugin(@Autowired(required = false) Tracing tracing) {
        return new TagGatewayPlugin(tracing);
    }

    @Bean
    @ConditionalOnMissingBean
    public OAuthGatewayPlugin oAuthGatewayPlugin() {
        return new OAuthGatewayPlugin();
    }

    @Bean
    @ConditionalOnMissingBean
    public JwtGatewayPlugin jwtGatewayPlugin() {
        return new JwtGatewayPlugin();
    }

    @Bean
    @ConditionalOnMissingBean
    public WeChatMiniProgramLoginGatewayPlugin weChatMiniProgramLoginGatewayPlugin(@Autowired(required = false) Tracing tracing) {
        return new WeChatMiniProgramLoginGatewayPlugin(tracing);
    }

    @Bean
    @ConditionalOnMissingBean
    public QQMiniProgramLoginGatewayPlugin qqMiniProgramLoginGatewayPlugin(@Autowired(required = false) Tracing tracing) {
        return new QQMiniProgramLoginGatewayPlugin(tracing);
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayTagRouteFilter tsfGatewayTagRouteFilter() {
        return new TsfGatewayTagRouteFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayTagClearRouteFilter tsfGatewayTagClearRouteFilter() {
        return new TsfGatewayTagClearRouteFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayRouteChooseFilter tsfGatewayRouteChooseFilter() {
        return new TsfGatewayRouteChooseFilter();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfStandardRequestHandler tsfStandardRequestHandler() {
        return new TsfStandardRequestHandler();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfUnitProxyRequestHandler tsfUnitProxyRequestHandler() {
        return new TsfUnitProxyRequestHandler();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfUnitRouteRequestHandler tsfUnitRouteRequestHandler() {
        return new TsfUnitRouteRequestHandler();
    }

    /**
     * With havingValue "true" and no matchIfMissing, the bean exists only when the property is set
     * to exactly "true"; if it is absent or set to anything else, no eager-load lifecycle bean is
     * created.
     */
    @Bean
    @ConditionalOnProperty(name = "tsf.gateway.ribbon.eager-load.enabled", havingValue = "true")
    public GatewaySmartLifeCycle gatewaySmartLifeCycle() {
        return new GatewaySmartLifeCycle();
    }

    /**
     * The empty default after the colon yields "" instead of a resolution error when the property
     * is absent, which lets init detect that it was not set.
     */
    @Value("${feign.hystrix.enabled:}")
    private String hystrixEnabled;

    /**
     * The same empty-default pattern is used so that an unset circuit-breaker property can be told
     * apart from an explicit value.
     */
    @Value("${hystrix.command.default.circuitBreaker.enabled:}")
    private String hystrixCommandEnabled;

    @PostConstruct
    public void init() {
        // Only an unset or empty value is replaced; an explicit "true" or "false" in the
        // environment is left alone. For example, if the property is absent, hystrixEnabled is "",
        // isEmpty returns true, and the system property becomes "false".
        if (StringUtils.isEmpty(hystrixEnabled)) {
            System.setProperty("feign.hystrix.enabled", "false");
        }
        // Same rule for the default circuit breaker: it is turned off only when the environment
        // gives no value.
        if (StringUtils.isEmpty(hystrixCommandEnabled)) {
            System.setProperty("hystrix.command.default.circuitBreaker.enabled", "false");
        }
        logger.info("start init gatewayEngine");
        // The engine is built with builder defaults and started during this bean's initialization,
        // so it starts before the context finishes refreshing.
        GatewayEngine gatewayEngine = GatewayEngine.GatewayEngineBuilder.builder().build();
        gatewayEngine.start();
    }


}
