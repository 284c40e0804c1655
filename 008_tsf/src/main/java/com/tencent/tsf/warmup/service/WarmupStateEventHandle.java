/*
 * On application ready, looks up this instance's own warmup setting using the namespace and group
 * from the environment. If the setting is enabled, it logs the start and schedules a "completed"
 * log line once the warmup time has passed. It only logs and does not change which servers are
 * chosen. `setEnvironment` must run before the event, or the handler does nothing.
 */
package com.tencent.tsf.warmup.service;

import com.tencent.tsf.warmup.WarmupSetting;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

/**
 * The type Warmup state event handle.
 */
public class WarmupStateEventHandle implements EnvironmentAware {

    private final Logger logger = LoggerFactory.getLogger(WarmupStateEventHandle.class);

    /**
     * Set only after a completion log has been scheduled, so later ready events skip scheduling
     * again.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private Environment environment;

    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

    /**
     * Handle.
     *
     * @param event the event
     */
    @EventListener
    public void handle(ApplicationReadyEvent event) {
        if (ready.get()) {
            return;
        }
        if (environment != null) {
            // namespaceId
            String nsId = environment.getProperty("tsf_namespace_id");
            String groupId = environment.getProperty("tsf_group_id");
            String instanceId = environment.getProperty("tsf_instance_id");
            // 查本地
            WarmupSetting warmupSetting = WarmupSettingManager.getWarmupSetting(nsId, groupId);
            if (warmupSetting == null || !warmupSetting.isEnabled()) {
                logger.info("warmup setting not found or warmup enabled false.");
                return;
            }
            logger.info("warmup begin, namespaceId:{}, groupId:{}, instanceId:{}, timestamp:{}", nsId, groupId, instanceId, System.currentTimeMillis());
            int wt = warmupSetting.getWarmupTime();
            try {
                // The delay is the warmup time in seconds. A time of 0 logs completion almost at
                // once.
                executorService.schedule(() -> {
                    logger.info("warmup is completed, namespaceId:{}, groupId:{}, instanceId:{}, timestamp:{}", nsId, groupId, instanceId, System.currentTimeMillis());
                }, wt, TimeUnit.SECONDS);
                // A scheduled executor still runs already queued delayed tasks after `shutdown` by
                // default. So the completion log still fires, and the thread ends once it has run.
                executorService.shutdown();
            } catch (NumberFormatException ne) {
                logger.warn("warmup running, warmupTime number format error, server skip change isComplete state");
            }
            ready.compareAndSet(false, true);
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
