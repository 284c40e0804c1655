/*
 * Builds the Consul service definition for this instance from the environment and discovery
 * properties, then lets every customizer adjust it. The port stays null until initializePort is
 * called. All Registration getters read straight from the one NewService, so changes made by
 * customizers or initializePort show through them.
 */
package com.tencent.tsf.serviceregistry;

import com.ecwid.consul.v1.agent.model.NewService;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;
import com.tencent.tsf.discovery.TsfHeartbeatProperties;
import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.femas.common.context.ContextConstant;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.util.TsfSdkVersion;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.commons.util.IdUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * This instance as it is registered with Consul: the service definition, with the TSF metadata and
 * the TTL check.
 */
public class TsfRegistration implements Registration {

    /**
     * Supplies the key names for the instance id and application version entries below.
     */
    private static final ContextConstant CONTEXT_CONSTANT = ContextFactory.getContextConstantInstance();

    /**
     * Metadata keys, as the callers' side reads them, and the TSF settings they are read from.
     */
    private static final String[][] TSF_METADATA = {
            {"TSF_NAMESPACE_ID", "tsf_namespace_id"},
            {"TSF_GROUP_ID", "tsf_group_id"},
            {"TSF_APPLICATION_ID", "tsf_application_id"},
            {CONTEXT_CONSTANT.getMetaInstanceIdKey(), "tsf_instance_id"},
            {CONTEXT_CONSTANT.getMetaApplicationVersionKey(), "tsf_prog_version"}};

    /**
     * Metadata key holding the registration time in milliseconds.
     */
    private static final String TSF_START_TIME = "TSF_START_TIME";

    /**
     * Mutable and shared: customizers and initializePort change it in place.
     */
    private final NewService service;

    public TsfRegistration(NewService service) {
        this.service = service;
    }

    /**
     * The port is not known yet: TsfAutoServiceRegistration sets it once the web server runs.
     * Customizers see the service after everything else is set.
     */
    public static TsfRegistration registration(AutoServiceRegistrationProperties autoServiceRegistrationProperties,
                                               TsfDiscoveryProperties properties, ApplicationContext context,
                                               List<TsfRegistrationCustomizer> registrationCustomizers,
                                               TsfHeartbeatProperties heartbeatProperties) {
        Environment environment = context.getEnvironment();
        NewService service = new NewService();
        // The id uses the same DNS normalization as the name, so both reach Consul in one form.
        service.setId(getInstanceId(properties, context));
        service.setName(normalizeForDns(getAppName(properties, environment)));
        service.setAddress(properties.getIpAddress());

        Map<String, String> meta = new HashMap<>();
        for (String[] entry : TSF_METADATA) {
            // Missing or blank settings are skipped rather than stored empty; for example,
            // tsf_group_id=group-1 gives TSF_GROUP_ID=group-1.
            String value = environment.getProperty(entry[1]);
            if (StringUtils.hasText(value)) {
                meta.put(entry[0], value);
            }
        }
        // milliseconds, as warm-up reads it
        meta.put(TSF_START_TIME, String.valueOf(System.currentTimeMillis()));
        // The SDK version entry is added only when a version is known.
        String sdkVersion = TsfSdkVersion.get();
        if (sdkVersion != null) {
            meta.put(TsfSdkVersion.SDK_VERSION_KEY, sdkVersion);
        }
        service.setMeta(meta);

        // the heartbeat passes the check "service:<instance id>", which Consul names after the service
        if (heartbeatProperties.isEnabled()) {
            NewService.Check check = new NewService.Check();
            // Consul takes the TTL as a duration string; a ttl value of 30 becomes "30s".
            check.setTtl(heartbeatProperties.getTtlValue() + "s");
            service.setCheck(check);
        }

        TsfRegistration registration = new TsfRegistration(service);
        // A null list is allowed; customizers run in list order, after all defaults are set.
        if (registrationCustomizers != null) {
            for (TsfRegistrationCustomizer customizer : registrationCustomizers) {
                customizer.customize(registration);
            }
        }
        return registration;
    }

    /**
     * The configured instance id, or else the application name and port, made fit for DNS.
     */
    public static String getInstanceId(TsfDiscoveryProperties properties, ApplicationContext context) {
        // A configured id wins; for example, "My_Id" is normalized, not replaced.
        if (StringUtils.hasText(properties.getInstanceId())) {
            return normalizeForDns(properties.getInstanceId());
        }
        // Otherwise Spring Cloud's default id from the environment, normalized the same way.
        return normalizeForDns(IdUtils.getDefaultInstanceId(context.getEnvironment(), false));
    }

    public static String getAppName(TsfDiscoveryProperties properties, Environment env) {
        if (StringUtils.hasText(properties.getServiceName())) {
            return properties.getServiceName();
        }
        // Falls back to "application" when neither a service name nor spring.application.name is
        // set.
        return env.getProperty("spring.application.name", "application");
    }

    public static String normalizeForDns(String s) {
        return DiscoveryEventCollector.normalizeForDns(s);
    }

    /**
     * Called by the auto registration once the web server's port is known.
     */
    public void initializePort(int port) {
        this.service.setPort(port);
    }

    public NewService getService() {
        return service;
    }

    @Override
    public String getInstanceId() {
        return service.getId();
    }

    @Override
    public String getServiceId() {
        return service.getName();
    }

    @Override
    public String getHost() {
        return service.getAddress();
    }

    @Override
    public int getPort() {
        // Reports 0 while the port is still unset, instead of failing on the null.
        return service.getPort() == null ? 0 : service.getPort();
    }

    @Override
    public boolean isSecure() {
        // Always false, so getUri builds an http URI from host and port.
        return false;
    }

    @Override
    public URI getUri() {
        return DefaultServiceInstance.getUri(this);
    }

    @Override
    public Map<String, String> getMetadata() {
        return service.getMeta();
    }
}
