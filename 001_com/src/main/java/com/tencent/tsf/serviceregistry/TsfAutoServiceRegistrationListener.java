/*
 * Only web-server-initialized events reach onApplicationEvent. The one from the management
 * server's context is skipped. For the main server, its port is handed to the auto registration,
 * which is then started.
 */
package com.tencent.tsf.serviceregistry;

import org.springframework.boot.web.context.ConfigurableWebServerApplicationContext;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;

/**
 * Starts the registration with the port of the application's web server; the management server's
 * start is left alone.
 */
public class TsfAutoServiceRegistrationListener implements SmartApplicationListener {

    private final TsfAutoServiceRegistration autoServiceRegistration;

    public TsfAutoServiceRegistrationListener(TsfAutoServiceRegistration autoServiceRegistration) {
        this.autoServiceRegistration = autoServiceRegistration;
    }

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // This filter is what makes the unchecked cast in onApplicationEvent hold.
        return WebServerInitializedEvent.class.isAssignableFrom(eventType);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        WebServerInitializedEvent event = (WebServerInitializedEvent) applicationEvent;
        ApplicationContext context = event.getApplicationContext();
        // Spring Boot gives a separate management server the namespace "management"; registering
        // its port would advertise the wrong endpoint.
        if (context instanceof ConfigurableWebServerApplicationContext
                && "management".equals(((ConfigurableWebServerApplicationContext) context).getServerNamespace())) {
            return;
        }
        // The port must be set first, because start leads to getRegistration, which asserts the
        // port is present.
        autoServiceRegistration.setPortIfNeeded(event.getWebServer().getPort());
        autoServiceRegistration.start();
    }
}
