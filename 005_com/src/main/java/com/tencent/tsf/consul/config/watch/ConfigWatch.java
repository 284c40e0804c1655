/*
 * Keeps the application's Consul config in step by running one fixed-delay task per config
 * context. Each task issues a blocking KV query from the context's last stored modify index and
 * calls the locator again when Consul answers with another index. Contexts and indexes come from
 * the static ConsulConfigContextManager.consulModifyIndexes map, so start must run after the
 * locator has filled it, and a context added later gets no task. The running flag is shared by the
 * lifecycle thread and the watch threads, and it gates both the lifecycle methods and the locate
 * step.
 */
package com.tencent.tsf.consul.config.watch;

import com.ecwid.consul.v1.QueryParams;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.ConsulConfigContextManager;
import com.tencent.tsf.consul.config.ConsulConfigProperties;
import com.tencent.tsf.consul.config.ConsulPropertySourceLocator;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.env.Environment;

/**
 * Watches the config contexts the locator read (ConsulConfigContextManager) with blocking KV queries. When a
 * context's index moves it locates the config again, which hands the new snapshot to ConsulRefreshPublisher and
 * so to the change callbacks.
 */
public class ConfigWatch implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(ConfigWatch.class);

    private final ConsulConfigProperties properties;

    private final TsfConsulClient consul;

    private final ConsulPropertySourceLocator locator;

    private final Environment environment;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private ScheduledExecutorService scheduler;

    public ConfigWatch(ConsulConfigProperties properties, TsfConsulClient consul, ConsulPropertySourceLocator locator, Environment environment) {
        this.properties = properties;
        this.consul = consul;
        this.locator = locator;
        this.environment = environment;
    }

    /**
     * One watching thread per context, so that a blocking query on one context does not hold up the others.
     */
    @Override
    public void start() {
        // compareAndSet makes a second start a no-op until stop has run.
        if (running.compareAndSet(false, true)) {
            Set<String> contexts = ConsulConfigContextManager.consulModifyIndexes.keySet();
            // There is at least one thread even when no context was read, and daemon threads do
            // not keep the JVM alive.
            scheduler = Executors.newScheduledThreadPool(Math.max(1, contexts.size()), runnable -> {
                Thread thread = new Thread(runnable, "tsf-config-watch");
                thread.setDaemon(true);
                return thread;
            });
            // The delay is both the first wait and the gap after each query returns; with 1000,
            // the first query runs 1 s after start and each later one 1 s after the previous query
            // ends.
            int delay = properties.getWatch().getDelay();
            for (String context : contexts) {
                scheduler.scheduleWithFixedDelay(() -> watchConfigKeyValues(context), delay, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stop() {
        if (running.compareAndSet(true, false)) {
            // running is already false here, so a query that returns after shutdownNow has
            // interrupted the threads does not locate.
            scheduler.shutdownNow();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    public void watchConfigKeyValues(String context) {
        // The index is read from the map on every run and never written here, so it advances only
        // when locate stores a newer one.
        Long currentIndex = ConsulConfigContextManager.consulModifyIndexes.get(context).getIndex();
        if (currentIndex == null) {
            currentIndex = ConsulConfigContextManager.EMPTY_VALUE_CONSUL_INDEX;
        }
        try {
            QueryParams queryParams = new QueryParams(properties.getWatch().getWaitTime(), currentIndex);
            Long newIndex = properties.getFormat() == ConsulConfigProperties.Format.FILES
                    ? consul.consulClient().getKVValue(context, properties.getAclToken(), queryParams).getConsulIndex()
                    : consul.consulClient().getKVValues(context, properties.getAclToken(), queryParams).getConsulIndex();
            // With a stored index of 42, a timed-out query answering 42 does nothing, while an
            // answer of 57 triggers locate.
            if (running.get() && newIndex != null && !newIndex.equals(currentIndex)) {
                log.info("Consul config context {} changed, index {} -> {}", context, currentIndex, newIndex);
                // one located snapshot at a time reaches the change callbacks
                synchronized (this) {
                    locator.locate(environment);
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the task scheduled, since an exception escaping a
            // scheduleWithFixedDelay task cancels its later runs.
            log.warn("Error watching consul config context {}: {}", context, e.toString());
        }
    }
}
