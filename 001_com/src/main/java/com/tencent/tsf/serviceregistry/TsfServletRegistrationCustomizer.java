package com.tencent.tsf.serviceregistry;

import java.util.HashMap;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.util.StringUtils;

/**
 * Puts the servlet context path, when there is one, into the service's metadata as
 * {@code contextPath}, so that callers can reach the service's paths.
 */
public class TsfServletRegistrationCustomizer implements TsfRegistrationCustomizer {

    private final ObjectProvider<ServletContext> servletContext;

    public TsfServletRegistrationCustomizer(ObjectProvider<ServletContext> servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public void customize(TsfRegistration registration) {
        ServletContext context = servletContext.getIfAvailable();
        if (context == null || !StringUtils.hasText(context.getContextPath().replace("/", ""))) {
            return;
        }
        if (registration.getService().getMeta() == null) {
            registration.getService().setMeta(new HashMap<>());
        }
        registration.getService().getMeta().put("contextPath", context.getContextPath());
    }
}
