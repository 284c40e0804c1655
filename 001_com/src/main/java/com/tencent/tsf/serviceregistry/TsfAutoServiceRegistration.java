/*
 * The base class registers whatever getRegistration returns when start is called, and deregisters
 * on context close. The port lives in the base class's atomic holder until the first
 * getRegistration copies it into the service definition. The listener fills that holder before
 * calling start. No management registration is made.
 */
package com.tencent.tsf.serviceregistry;

import com.tencent.tsf.discovery.TsfDiscoveryProperties;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.cloud.client.serviceregistry.AbstractAutoServiceRegistration;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.util.Assert;

/**
 * Registers this instance once its web server runs (TsfAutoServiceRegistrationListener starts it)
 * and deregisters it when the application context closes.
 */
public class TsfAutoServiceRegistration extends AbstractAutoServiceRegistration<TsfRegistration> {

    private final TsfDiscoveryProperties properties;

    private final TsfRegistration registration;

    public TsfAutoServiceRegistration(TsfServiceRegistry serviceRegistry,
                                      AutoServiceRegistrationProperties autoServiceRegistrationProperties,
                                      TsfDiscoveryProperties properties, TsfRegistration registration) {
        super(serviceRegistry, autoServiceRegistrationProperties);
        this.properties = properties;
        this.registration = registration;
    }

    /**
     * The listener starts the registration instead.
     */
    @Override
    public void bind(WebServerInitializedEvent event) {
    }

    /**
     * compareAndSet from 0 lets only the first port stick: with 0 held, 8080 is stored, and a
     * later 9090 leaves 8080 in place.
     */
    public void setPortIfNeeded(int port) {
        getPort().compareAndSet(0, port);
    }

    @Override
    protected TsfRegistration getRegistration() {
        // A port already on the service, for example one set by a customizer, is kept; the held
        // port is copied only when the service has none and a positive port is known.
        if (this.registration.getService().getPort() == null && getPort().get() > 0) {
            this.registration.initializePort(getPort().get());
        }
        // Throws IllegalArgumentException when no port was ever set, for example if start runs
        // before the web server reports one.
        Assert.notNull(this.registration.getService().getPort(), "service.port has not been set");
        return this.registration;
    }

    @Override
    protected TsfRegistration getManagementRegistration() {
        // Null means no separate registration is made for the management server.
        return null;
    }

    @Override
    protected Object getConfiguration() {
        return this.properties;
    }

    /**
     * Whether this bean exists at all is decided by the auto-configuration's conditions.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected String getAppName() {
        // Same name rule as the service definition uses, but not normalized for DNS here.
        return TsfRegistration.getAppName(this.properties, getContext().getEnvironment());
    }
}
