package com.tencent.tsf.consul;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.commons.util.UtilAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.util.TsfInetUtils;

/**
 * The Consul agent's address and the TSF client that talks to it.
 */
@Configuration
@ConditionalOnTsfConsulEnabled
@AutoConfigureBefore(UtilAutoConfiguration.class)
public class TsfConsulAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public TsfConsulProperties tsfConsulProperties() {
        return new TsfConsulProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfConsulClient tsfConsulClient(TsfConsulProperties tsfConsulProperties) {
        return new TsfConsulClient(tsfConsulProperties.getHost(), tsfConsulProperties.getPort());
    }

    /**
     * Serves as the application's InetUtils too: Spring Cloud's own then backs off. Each context has
     * its own; the bootstrap context, which imports this class, has no InetUtilsProperties and takes
     * the defaults.
     */
    @Bean
    @ConditionalOnMissingBean(search = SearchStrategy.CURRENT)
    public TsfInetUtils tsfInetUtils(ObjectProvider<InetUtilsProperties> inetUtilsProperties) {
        return new TsfInetUtils(inetUtilsProperties.getIfAvailable(InetUtilsProperties::new));
    }
}
