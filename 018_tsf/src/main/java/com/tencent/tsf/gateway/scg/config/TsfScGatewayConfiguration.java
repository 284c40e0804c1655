/*
 * Wires the TSF layer into a reactive Spring Cloud Gateway application. At startup it starts the
 * GatewayEngine when Consul is enabled, and it defines the TSF filters, request handlers, Dubbo
 * proxy support, JSON error handler, service metadata and a catch-all route. Nearly every bean is
 * @ConditionalOnMissingBean, so an application bean of the same type takes its place. It runs
 * after GatewayAutoConfiguration, so beans that class defines, such as the RouteLocatorBuilder and
 * StripPrefixGatewayFilterFactory used by tsfRouteLocator, are already declared.
 */
package com.tencent.tsf.gateway.scg.config;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.discovery.reactive.TsfConsulReactiveCommonDiscoveryClient;
import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.adaptor.tsf.entity.Metadata;
import com.tencent.tsf.gateway.core.GatewayEngine;
import com.tencent.tsf.gateway.core.GatewaySmartLifeCycle;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.AlibabaDubboProxyService;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param.DefaultDubboParamResolveServiceImpl;
import com.tencent.tsf.gateway.core.rpc.alibaba.dubbo.param.DubboParamResolveService;
import com.tencent.tsf.gateway.core.service.TsfStandardRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitProxyRequestHandler;
import com.tencent.tsf.gateway.core.service.TsfUnitRouteRequestHandler;
import com.tencent.tsf.gateway.core.util.TsfGatewayModeUtil;
import com.tencent.tsf.gateway.scg.TsfGatewayScgMode;
import com.tencent.tsf.gateway.scg.aop.FemasReactiveLoadBalancerClientFilterBeanPostProcessor;
import com.tencent.tsf.gateway.scg.aop.TsfGatewayJsonExceptionHandler;
import com.tencent.tsf.gateway.scg.filter.ContextToHeaderInterceptor;
import com.tencent.tsf.gateway.scg.filter.FemasGatewayFilter;
import com.tencent.tsf.gateway.scg.filter.FemasGovernanceWebFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayFirstFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayLastFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayMetaFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayPathRewriteFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayPluginFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayPreFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewaySignFilter;
import com.tencent.tsf.gateway.scg.filter.TsfGatewayUnitFilter;
import com.tencent.tsf.gateway.scg.filter.TsfScgFilter;
import com.tencent.tsf.gateway.scg.filter.route.TsfGatewayRouteChooseFilter;
import com.tencent.tsf.gateway.scg.filter.route.TsfGatewayTagRouteFilter;
import com.tencent.tsf.gateway.scg.filter.rpc.TsfGatewayDubboFilter;
import com.tencent.tsf.unit.utils.SpringCloudUnitUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.cloud.gateway.config.GatewayAutoConfiguration;
import org.springframework.cloud.gateway.filter.factory.StripPrefixGatewayFilterFactory;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;

@Configuration
@ConditionalOnClass(name = "org.springframework.cloud.gateway.config.GatewayAutoConfiguration")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@AutoConfigureAfter(value = {GatewayAutoConfiguration.class})
public class TsfScGatewayConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TsfScGatewayConfiguration.class);

    // Same property and default as GatewayModeConfiguration reads; a missing property counts as
    // enabled.
    @Value("${spring.cloud.consul.enabled:true}")
    private boolean consulEnable = true;

    // Required injection: the context fails to start without a
    // TsfConsulReactiveCommonDiscoveryClient bean, even when consulEnable is false and init does
    // not use it.
    @Autowired
    private TsfConsulReactiveCommonDiscoveryClient discoveryClient;

    @PostConstruct
    public void init() {
        // Runs once after field injection, so discoveryClient is already set here.
        if (consulEnable) {
            //设置单元化使用的服务发现客户端
            SpringCloudUnitUtils.setConsulReactiveCommonDiscoveryClient(discoveryClient);

            // The engine is built with the builder's defaults and started here; this configuration
            // keeps no reference to it afterwards.
            GatewayEngine gatewayEngine = GatewayEngine.GatewayEngineBuilder.builder().build();
            gatewayEngine.start();
            logger.info("start init gatewayEngine");
        } else {
            // With Consul disabled the engine is never started, and no discovery client is handed
            // to SpringCloudUnitUtils.
            logger.info("disable consul, gatewayEngine not start");
        }
    }

    /**
     * 获取网关模式工具类
     *
     * @return 网关util
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayModeUtil tsfGatewayModeUtil() {
        return new TsfGatewayModeUtil();
    }


    /**
     * 单元设置
     *
     * @param discoveryClient 服务发现客户端
     * @return tsf网关单元过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnTsfConsulEnabled
    public TsfGatewayUnitFilter tsfGatewayUnitFilter(TsfConsulReactiveCommonDiscoveryClient discoveryClient) {
        // Unlike most filters here, this one also requires the TSF Consul condition, and its
        // parameter makes the bean depend on the discovery client existing.
        return new TsfGatewayUnitFilter();
    }

    /**
     * 获取tsf网关路径过滤器
     *
     * @return tsf网关路径过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayPathRewriteFilter tsfGatewayPathRewriteFilter() {
        return new TsfGatewayPathRewriteFilter();
    }

    /**
     * 获取tsf网关优先级最高过滤器
     *
     * @return tsf网关优先级最高过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayFirstFilter tsfGatewayFirstFilter() {
        return new TsfGatewayFirstFilter();
    }

    /**
     * 获取tsf网关优先级最低过滤器
     *
     * @return tsf网关优先级最低过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayLastFilter tsfGatewayLastFilter() {
        return new TsfGatewayLastFilter();
    }

    /**
     * 获取tsf网关元过滤器
     *
     * @return tsf网关元过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayMetaFilter tsfGatewayMetaFilter() {
        return new TsfGatewayMetaFilter();
    }

    /**
     * 获取tsf网关签名过滤器
     *
     * @return tsf网关签名过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewaySignFilter tsfGatewaySignFilter() {
        return new TsfGatewaySignFilter();
    }

    /**
     * 获取tsf网关前置过滤器
     *
     * @return tsf网关前置过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayPreFilter tsfGatewayPreFilter() {
        return new TsfGatewayPreFilter();
    }

    /**
     * 获取tsf网关scg模式
     *
     * @return tsf网关scg模式
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayScgMode tsfGatewayScgMode() {
        return new TsfGatewayScgMode();
    }

    /**
     * 获取网关插件过滤器
     *
     * @return 网关插件过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayPluginFilter tsfGatewayPluginFilter() {
        return new TsfGatewayPluginFilter();
    }

    /**
     * Dubbo调用参数构造
     *
     * @return 默认参数构造
     */
    @Bean
    @ConditionalOnMissingBean(value = DubboParamResolveService.class, search = SearchStrategy.ALL)
    public DubboParamResolveService defaultDubboParamResolveService() {
        // SearchStrategy.ALL also looks in ancestor contexts, so a resolver defined in a parent
        // context suppresses this default.
        return new DefaultDubboParamResolveServiceImpl();
    }

    /**
     * 获取网关Dubbo过滤器: HTTP请求转为Dubbo泛化调用
     *
     * @param dubboParamResolveService Dubbo调用参数构造
     * @return 网关Dubbo过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayDubboFilter tsfGatewayDubboFilter(ObjectProvider<DubboParamResolveService> dubboParamResolveService) {
        // getIfAvailable returns null instead of failing when no resolver bean exists, so the
        // proxy service may receive null; normally the default above is present.
        return new TsfGatewayDubboFilter(new AlibabaDubboProxyService(dubboParamResolveService.getIfAvailable()));
    }

    /**
     * 获取网关标签路由过滤器
     *
     * @return 网关标签路由过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayTagRouteFilter tsfGatewayTagRouteFilter() {
        return new TsfGatewayTagRouteFilter();
    }

    /**
     * 获取网关路由选择过滤器
     *
     * @return 网关路由选择过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfGatewayRouteChooseFilter tsfGatewayRouteChooseFilter() {
        return new TsfGatewayRouteChooseFilter();
    }

    /**
     * 获取femas网关过滤器
     *
     * @return femas网关过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public FemasGatewayFilter femasGatewayFilter() {
        return new FemasGatewayFilter();
    }

    /**
     * 获取tsf scg过滤器
     *
     * @param metadata                       用户元数据
     * @param contextToHeaderInterceptorList 上下文请求头拦截器列表
     * @return tsf scg过滤器
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfScgFilter tsfScgFilter(@Autowired Metadata metadata, @Autowired(required = false) @Lazy List<ContextToHeaderInterceptor> contextToHeaderInterceptorList) {
        // @Lazy injects a proxy so the interceptor beans are looked up when the filter first uses
        // the list rather than while this bean is created; Metadata comes from tsfMetadata below
        // unless replaced.
        return new TsfScgFilter(metadata, contextToHeaderInterceptorList);
    }

    /**
     * 获取femas反应性负载平衡客户端过滤器bean后处理器
     *
     * @param applicationContext 应用上下文
     * @return femas反应性负载平衡客户端过滤器bean后处理器
     */
    @Bean
    @ConditionalOnMissingBean
    public static FemasReactiveLoadBalancerClientFilterBeanPostProcessor femasReactiveLoadBalancerClientFilterBeanPostProcessor(ApplicationContext applicationContext) {
        // Static because a BeanPostProcessor must be created early, and a static factory method
        // lets Spring do so without first instantiating this configuration and its injected
        // fields.
        return new FemasReactiveLoadBalancerClientFilterBeanPostProcessor(applicationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfStandardRequestHandler tsfStandardRequestHandler() {
        // The three request handlers are plain defaults with no dependencies; each can be replaced
        // by a bean of the same type.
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

    @Bean
    @ConditionalOnProperty(name = "tsf.gateway.opensource-mode.support-resources", havingValue = "false", matchIfMissing = true)
    public RouteLocator tsfRouteLocator(RouteLocatorBuilder builder, StripPrefixGatewayFilterFactory filterFactory) {
        // With support-resources false or unset, one route matches every path, strips the first
        // segment and sends the rest to the load-balanced service wildcard-tsf-gateway; for
        // example /orders/api/list becomes /api/list.
        return builder.routes()
                .route("wildcard_tsf_gateway", r -> r.path("/**")
                        .filters(f -> f.filter(filterFactory.apply(c -> c.setParts(1))))
                        .uri("lb://wildcard-tsf-gateway")
                ).build();
    }

    // Created without an existence check, and only when either eager-load flag is true and
    // Ribbon's SpringClientFactory class is present.
    @ConditionalOnExpression("${tsf.gateway.ribbon.eager-load.enabled:false} == true || ${tsf.gateway.eager-load.enabled:false} == true")
    @ConditionalOnClass(name = "org.springframework.cloud.netflix.ribbon.SpringClientFactory")
    @Bean
    public GatewaySmartLifeCycle gatewaySmartLifeCycle() {
        return new GatewaySmartLifeCycle();
    }

    @Bean
    @ConditionalOnMissingBean
    public FemasGovernanceWebFilter femasGovernanceWebFilter() {
        return new FemasGovernanceWebFilter();
    }

    /**
     * 网关异常以 JSON 返回; ordered before Boot's default error handler (-1).
     */
    @Bean
    @Order(-2)
    @ConditionalOnMissingBean
    public TsfGatewayJsonExceptionHandler tsfGatewayJsonExceptionHandler(ServerCodecConfigurer serverCodecConfigurer) {
        TsfGatewayJsonExceptionHandler handler = new TsfGatewayJsonExceptionHandler();
        // Readers and writers come from the shared codec configurer, so the handler reads and
        // writes bodies with the application's configured codecs.
        handler.setMessageReaders(serverCodecConfigurer.getReaders());
        handler.setMessageWriters(serverCodecConfigurer.getWriters());
        return handler;
    }

    /**
     * This service's metadata, which TsfScgFilter sends downstream.
     */
    @Bean
    @ConditionalOnMissingBean
    public Metadata tsfMetadata() {
        // Returns the metadata held statically by TsfAdaptorContext, so the bean is whatever that
        // context holds when this method runs.
        return TsfAdaptorContext.getTsfMetadata();
    }
}
