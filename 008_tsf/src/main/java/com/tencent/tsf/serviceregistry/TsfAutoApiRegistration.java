/*
 * A Spring SmartLifecycle that, when started, copies the "$api_metas" environment property into
 * the metadata of the NewService returned by the registration, under the key TSF_API_METAS. The
 * running flag lets start do this once until stop clears it; a start after a stop writes the value
 * again. Its phase of -1 makes Spring start it before default phase-0 lifecycles and stop it after
 * them. It only edits the NewService object and sends nothing to a registry itself.
 */
package com.tencent.tsf.serviceregistry;

import com.ecwid.consul.v1.agent.model.NewService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

public class TsfAutoApiRegistration implements SmartLifecycle, Ordered {

    private static Logger logger = LoggerFactory.getLogger(TsfAutoApiRegistration.class);

    /**
     * compareAndSet in start means two concurrent start calls write the metadata only once.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * api meta key
     */
    private static final String API_META_KEY = "TSF_API_METAS";
    /**
     * 待注册对象
     */
    private TsfRegistration registration;
    /**
     * 应用上下文
     */
    private ApplicationContext applicationContext;

    public TsfAutoApiRegistration(TsfRegistration registration, ApplicationContext applicationContext) {
        this.registration = registration;
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable runnable) {
        // Exceptions from stop or from the callback are logged here, not propagated to the caller.
        try {
            this.stop();
            runnable.run();
        } catch (Exception e) {
            logger.error("A problem occurred attempting to stop consul api registration lifecycle", e);
        }
    }

    @Override
    public void start() {
        if (this.running.compareAndSet(false, true)) {
            //服务meta属性中加上api meta data
            setServiceApiMeta(this.registration.getService(), this.applicationContext);
        }
    }

    @Override
    public void stop() {
        this.running.set(false);
    }

    @Override
    public boolean isRunning() {
        return this.running.get();
    }

    @Override
    public int getPhase() {
        return -1;
    }

    @Override
    public int getOrder() {
        return -1;
    }

    /**
     * 描述:构造api元数据，注册中心存放api元数据
     */
    private static void setServiceApiMeta(NewService service, ApplicationContext context) {
        String apiMetaData = context.getEnvironment().getProperty("$api_metas");
        // An absent or empty property skips the write and only logs a warning.
        if (!StringUtils.isEmpty(apiMetaData)) {
            Map<String, String> serviceMeta = new HashMap<>();
            // A new map is attached only when the service has no metadata yet. Existing entries
            // are kept, and only the TSF_API_METAS entry is replaced.
            if (service.getMeta() == null) {
                service.setMeta(serviceMeta);
            }
            service.getMeta().put(API_META_KEY, apiMetaData);
        } else {
            logger.warn("apiMetaData is null, service:{}", service);
        }
    }

}
