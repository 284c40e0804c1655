/*
 * A Spring lifecycle hook that runs at context startup. It passes the injected SpringClientFactory
 * to the SingleSpringClientFactoryUtil singleton, then loads the local cache of the engine's group
 * API repository. Both stop methods do nothing.
 */
package com.tencent.tsf.gateway.core;

import com.tencent.tsf.gateway.core.util.SingleSpringClientFactoryUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.SmartLifecycle;

public class GatewaySmartLifeCycle implements SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(GatewaySmartLifeCycle.class);

    @Autowired
    private SpringClientFactory springClientFactory;

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {

    }

    @Override
    public void start() {
        SingleSpringClientFactoryUtil.getInstance().setFactory(springClientFactory);
        logger.info("eager-load mode: " + (null != springClientFactory));
        // This depends on GatewayEngineBuilder.build having set the repository; otherwise
        // getConsulGroupApiRepo returns null and this call throws.
        GatewayEngine.getEngine().getConsulGroupApiRepo().loadLocalCache();

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
