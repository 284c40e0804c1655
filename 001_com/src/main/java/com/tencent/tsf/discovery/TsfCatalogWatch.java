/*
 * Polls Consul's service catalog on the task scheduler and turns each change of the catalog's
 * index into a HeartbeatEvent for the application. start schedules catalogServicesWatch with a
 * fixed delay, and each run makes a blocking query from the last index seen. The index kept
 * between runs decides whether a run publishes, and stop cancels the schedule. The event publisher
 * must be set before the first run.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.catalog.CatalogServicesRequest;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.TaskScheduler;

/**
 * Watches Consul's catalog of services with a blocking query and publishes a HeartbeatEvent, with
 * the catalog's index, each time the catalog changes.
 */
public class TsfCatalogWatch implements ApplicationEventPublisherAware, SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(TsfCatalogWatch.class);

    /**
     * Milliseconds between the end of one query and the start of the next.
     */
    private static final long WATCH_DELAY = 1000;

    /**
     * Seconds a query waits for the catalog to change.
     */
    private static final int WATCH_TIMEOUT = 2;

    private final TsfDiscoveryProperties properties;

    private final TsfConsulClient tsfConsulClient;

    private final TaskScheduler taskScheduler;

    /**
     * Last catalog index seen; it is null until the first answer, so the first answer that carries
     * an index is published.
     */
    private final AtomicReference<Long> catalogServicesIndex = new AtomicReference<>();

    private final AtomicBoolean running = new AtomicBoolean(false);

    private ApplicationEventPublisher publisher;

    private ScheduledFuture<?> watchFuture;

    public TsfCatalogWatch(TsfDiscoveryProperties properties, TsfConsulClient tsfConsulClient, TaskScheduler taskScheduler) {
        this.properties = properties;
        this.tsfConsulClient = tsfConsulClient;
        this.taskScheduler = taskScheduler;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void start() {
        // compareAndSet makes a second start a no-op, so only one schedule is ever created while
        // running.
        if (running.compareAndSet(false, true)) {
            watchFuture = taskScheduler.scheduleWithFixedDelay(this::catalogServicesWatch, WATCH_DELAY);
        }
    }

    @Override
    public void stop() {
        // Cancelling with true interrupts a run in progress; a stop before any start does nothing.
        if (running.compareAndSet(true, false) && watchFuture != null) {
            watchFuture.cancel(true);
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    public void catalogServicesWatch() {
        try {
            Long index = catalogServicesIndex.get();
            // With no index yet, -1 is sent; later runs wait up to WATCH_TIMEOUT seconds for the
            // index to move past the last one seen.
            CatalogServicesRequest request = CatalogServicesRequest.newBuilder().setToken(properties.getAclToken())
                    .setQueryParams(new QueryParams(WATCH_TIMEOUT, index == null ? -1 : index)).build();
            Response<Map<String, List<String>>> response = tsfConsulClient.consulClient().getCatalogServices(request);
            Long consulIndex = response.getConsulIndex();
            // An unchanged index, say 42 returned again after the wait timed out, publishes
            // nothing; a new one, say 43, is stored and becomes the event's state.
            if (consulIndex != null && !consulIndex.equals(index)) {
                catalogServicesIndex.set(consulIndex);
                logger.trace("Received services update from consul: {}, index: {}", response.getValue(), consulIndex);
                publisher.publishEvent(new HeartbeatEvent(this, consulIndex));
            }
        } catch (Exception e) {
            // The stored index is left as it was, so the next scheduled run repeats the same
            // query.
            logger.error("Error watching Consul CatalogServices", e);
        }
    }
}
