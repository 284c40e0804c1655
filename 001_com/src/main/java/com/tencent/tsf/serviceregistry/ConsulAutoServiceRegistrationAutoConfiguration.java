/*
 * Wires this application's automatic registration with the Consul-backed TsfServiceRegistry. The
 * registration descriptor comes first: tsfAutoRegistration builds a TsfRegistration from the
 * auto-registration, discovery and heartbeat properties plus any TsfRegistrationCustomizer beans.
 * tsfAutoServiceRegistration pairs that descriptor with the registry, the listener wraps that
 * auto-registration, and tsfAutoApiRegistration reuses the same descriptor. The class is active
 * only when an AutoServiceRegistrationProperties bean exists, the Consul condition holds and
 * tsf.service-registry.auto-registration.enabled is unset or true. It is ordered after
 * TsfServiceRegistryAutoConfiguration so that the TsfServiceRegistry bean it injects is already
 * defined.
 */
package com.tencent.tsf.serviceregistry;

import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfHeartbeatProperties;

import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationAutoConfiguration;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationConfiguration;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Auto-configuration of the automatic TSF service and API registration.
 */
@Configuration
@ConditionalOnBean(AutoServiceRegistrationProperties.class)
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(
        value = {"tsf.service-registry.auto-registration.enabled"},
        matchIfMissing = true
)
@AutoConfigureAfter({AutoServiceRegistrationAutoConfiguration.class, AutoServiceRegistrationConfiguration.class, TsfServiceRegistryAutoConfiguration.class})
public class ConsulAutoServiceRegistrationAutoConfiguration {
    @Autowired
    AutoServiceRegistrationProperties autoServiceRegistrationProperties;

    public ConsulAutoServiceRegistrationAutoConfiguration() {
    }

    // Backs off when another TsfAutoServiceRegistration bean is defined. The tsfRegistration
    // argument is the bean from tsfAutoRegistration, or a user replacement, so the registry and
    // the listener act on one shared descriptor.
    @Bean
    @ConditionalOnMissingBean
    public TsfAutoServiceRegistration tsfAutoServiceRegistration(final TsfServiceRegistry registry, final AutoServiceRegistrationProperties autoServiceRegistrationProperties, final TsfDiscoveryProperties properties, final TsfRegistration tsfRegistration) {
        return new TsfAutoServiceRegistration(registry, autoServiceRegistrationProperties, properties, tsfRegistration);
    }

    @Bean
    public TsfAutoServiceRegistrationListener tsfAutoServiceRegistrationListener(final TsfAutoServiceRegistration registration) {
        return new TsfAutoServiceRegistrationListener(registration);
    }

    @Bean
    @ConditionalOnMissingBean
    public TsfRegistration tsfAutoRegistration(final AutoServiceRegistrationProperties autoServiceRegistrationProperties, final TsfDiscoveryProperties properties, final ApplicationContext applicationContext, final ObjectProvider<List<TsfRegistrationCustomizer>> registrationCustomizers, final TsfHeartbeatProperties tsfHeartbeatProperties) {
        // getIfAvailable returns null when the customizer list is not available, so
        // TsfRegistration.registration can be handed a null list rather than an empty one.
        return TsfRegistration.registration(autoServiceRegistrationProperties, properties, applicationContext, registrationCustomizers.getIfAvailable(), tsfHeartbeatProperties);
    }

    // Loaded only when the servlet API is on the classpath. The ServletContext is passed as an
    // ObjectProvider, so the customizer can be created even where no ServletContext bean exists.
    @Configuration
    @ConditionalOnClass(ServletContext.class)
    protected static class TsfRegistrationServletConfiguration {
        protected TsfRegistrationServletConfiguration() {
        }

        @Bean
        public TsfRegistrationCustomizer tsfServletConsulCustomizer(ObjectProvider<ServletContext> servletContext) {
            return new TsfServletRegistrationCustomizer(servletContext);
        }
    }

    // Shares the same TsfRegistration as the service registration, together with the application
    // context.
    @Bean
    @ConditionalOnMissingBean
    public TsfAutoApiRegistration tsfAutoApiRegistration(TsfRegistration tsfRegistration, ApplicationContext context) {
        return new TsfAutoApiRegistration(tsfRegistration, context);
    }
}
