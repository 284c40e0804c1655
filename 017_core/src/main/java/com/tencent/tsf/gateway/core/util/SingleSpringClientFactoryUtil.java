package com.tencent.tsf.gateway.core.util;

import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

/**
 * Holds the Ribbon client factory that the API repo eager-loads clients with; null when eager load
 * is off.
 */
public class SingleSpringClientFactoryUtil {

    private static final SingleSpringClientFactoryUtil INSTANCE = new SingleSpringClientFactoryUtil();

    private volatile SpringClientFactory factory;

    public static SingleSpringClientFactoryUtil getInstance() {
        return INSTANCE;
    }

    public SpringClientFactory getFactory() {
        return factory;
    }

    public void setFactory(SpringClientFactory factory) {
        this.factory = factory;
    }
}
