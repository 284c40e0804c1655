/*
 * Builds a GatewayPluginFactory that stores each plugin bean under the key from its PluginType
 * constant, covering OAuth, JWT, tag, QQ and WeChat mini-program login, and request-transformer
 * plugins. Each plugin comes from its own bean method. Every bean here, the factory included, is
 * guarded by @ConditionalOnMissingBean, so an application bean of the same type replaces the
 * default and is the one placed in the factory. Spring calls the factory's close method when the
 * context shuts down.
 */
package com.tencent.tsf.gateway.scg.config;

import com.tencent.tsf.gateway.core.constant.PluginType;
import com.tencent.tsf.gateway.core.plugin.GatewayPluginFactory;
import com.tencent.tsf.gateway.core.plugin.JwtGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.OAuthGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.QQMiniProgramLoginGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.ReqTransformerGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.TagGatewayPlugin;
import com.tencent.tsf.gateway.core.plugin.WeChatMiniProgramLoginGatewayPlugin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The whole configuration is skipped unless Spring Cloud Gateway's GlobalFilter class is on the
 * classpath; naming the class as a string means the check itself does not need that class loaded.
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
public class GatewayPluginConfiguration {
    /**
     * 获取插件工厂
     *
     * @param tagGatewayPlugin                    标签插件
     * @param oAuthGatewayPlugin                  认证插件
     * @param jwtGatewayPlugin                    jwtGateway插件
     * @param qqMiniProgramLoginGatewayPlugin     qq小程序登录插件
     * @param weChatMiniProgramLoginGatewayPlugin 微信小程序登录插件
     * @param reqTransformerGatewayPlugin         请求转换插件
     * @return 网关插件
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnMissingBean
    public GatewayPluginFactory gatewayPluginFactory(TagGatewayPlugin tagGatewayPlugin,
                                                     OAuthGatewayPlugin oAuthGatewayPlugin,
                                                     JwtGatewayPlugin jwtGatewayPlugin,
                                                     QQMiniProgramLoginGatewayPlugin qqMiniProgramLoginGatewayPlugin,
                                                     WeChatMiniProgramLoginGatewayPlugin weChatMiniProgramLoginGatewayPlugin,
                                                     ReqTransformerGatewayPlugin reqTransformerGatewayPlugin) {
        // All six injected plugins must resolve to beans or creating the factory fails; each is
        // stored under the type string of its PluginType constant.
        GatewayPluginFactory gatewayPluginFactory = new GatewayPluginFactory();
        gatewayPluginFactory.putGatewayPlugin(PluginType.OAUTH.getType(), oAuthGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.JWT.getType(), jwtGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.TAG.getType(), tagGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.QQ_MINI_PROGRAM_LOGIN.getType(), qqMiniProgramLoginGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.WE_CHAT_MINI_PROGRAM_LOGIN.getType(), weChatMiniProgramLoginGatewayPlugin);
        gatewayPluginFactory.putGatewayPlugin(PluginType.REQ_TRANSFORMER.getType(), reqTransformerGatewayPlugin);
        // This instance is the one Spring later closes through destroyMethod close.
        return gatewayPluginFactory;
    }

    /**
     * 获取标签网关插件
     *
     * @return 标签网关插件
     */
    @Bean
    @ConditionalOnMissingBean
    public TagGatewayPlugin tagGatewayPlugin() {
        return new TagGatewayPlugin();
    }

    /**
     * 获取oAuth网关插件
     *
     * @param clientFactory 客户端工厂
     * @return oAuth网关插件
     */
    @Bean
    @ConditionalOnMissingBean
    public OAuthGatewayPlugin oAuthGatewayPlugin(LoadBalancerClientFactory clientFactory) {
        // The OAuth plugin is the only plugin built with a dependency, and a
        // LoadBalancerClientFactory bean must exist for this method to run.
        return new OAuthGatewayPlugin(clientFactory);
    }

    /**
     * 获取jwt网关插件
     *
     * @return jwt网关插件
     */
    @Bean
    @ConditionalOnMissingBean
    public JwtGatewayPlugin jwtGatewayPlugin() {
        return new JwtGatewayPlugin();
    }

    /**
     * 获取请求转换网关插件
     *
     * @return 请求转换网关插件
     */
    @Bean
    @ConditionalOnMissingBean
    public ReqTransformerGatewayPlugin reqTransformerGatewayPlugin() {
        return new ReqTransformerGatewayPlugin();
    }


    /**
     * 获取微信小程序登陆网关插件
     *
     * @return 微信小程序登陆网关插件
     */
    @Bean
    @ConditionalOnMissingBean
    public WeChatMiniProgramLoginGatewayPlugin weChatMiniProgramLoginGatewayPlugin() {
        return new WeChatMiniProgramLoginGatewayPlugin();
    }

    /**
     * qq小程序登陆配置
     *
     * @return QQ小程序登陆网关插件
     */
    @Bean
    @ConditionalOnMissingBean
    public QQMiniProgramLoginGatewayPlugin qqMiniProgramLoginGatewayPlugin() {
        return new QQMiniProgramLoginGatewayPlugin();
    }

}
