/*
 * Buffers events in bounded per-type queues and sends them in batches to an event center from one
 * background thread. addEvent runs the preEvent hook, then queues the event under its getEvent()
 * value. The scheduled task started by the constructor drains every queue each second, in batches
 * of at most 50, through the first entry of eventReport. The map and the queues are shared between
 * caller threads and that task.
 */
package com.tencent.tsf.event.common;

import com.tencent.tsf.event.report.EventReport;
import com.tencent.tsf.event.report.EventReportManager;
import com.tencent.tsf.event.request.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用事件收集器
 *
 */
public abstract class AbstractEventCollector<E extends Event> implements EventCollector<E> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEventCollector.class);

    /**
     * 队列大小
     */
    protected static final Integer QUEUE_THRESHOLD = 1000;

    /**
     * 事件队列， key为事件类型
     */
    protected final Map<String, BlockingQueue<E>> eventQueueMap = new ConcurrentHashMap<>();

    /**
     * 单次最大批量
     */
    protected static final Integer MAX_BATCH_SIZE = 50;

    /**
     * One thread, so drain passes never overlap; the parallel stream inside a pass runs on the
     * common ForkJoin pool.
     */
    protected ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * 目标事件中心
     */
    protected List<EventReport> eventReport;

    /**
     * 用于event入列前处理
     */
    protected void preEvent(E event) {
    }

    /**
     * 构造事件收集器
     *
     * @param eventCenterIp 事件中心ip
     * @param eventCenterPort 事件中心端口
     */
    public AbstractEventCollector(String eventCenterIp, Integer eventCenterPort) {
        this.eventReport = Collections.singletonList(EventReportManager.getEventReport(eventCenterIp, eventCenterPort));
        // Runs last because the flush task reads eventReport.
        postConstruct();
    }

    /**
     * 初始化事件上报
     *
     */
    protected void postConstruct() {
        // The first pass starts after 1000 ms, and each later pass starts 1000 ms after the
        // previous one ends.
        scheduledExecutorService
                .scheduleWithFixedDelay(() -> eventQueueMap.entrySet().stream().parallel().forEach((Consumer<Map.Entry<String, BlockingQueue<E>>>) entry -> {
                    // Drains until the queue is empty, so 120 queued events leave as batches of
                    // 50, 50 and 20.
                    while (!entry.getValue().isEmpty()) {
                        try {
                            List<Event> eventDataList = new ArrayList<>();
                            entry.getValue().drainTo(eventDataList, MAX_BATCH_SIZE);
                            eventReport.get(0).postEvent(eventDataList);
                        } catch (Throwable e) {
                            // A failed batch is logged and dropped, not put back in the queue.
                            LOGGER.warn("eventReport post Event fail, ignore this error: {}", e.getMessage());
                        }
                    }
                }), 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * 增加事件数据
     *
     * @param event 事件数据
     */
    public void addEvent(E event) {
        // Runs before the queue lookup, so a change to the event type made here decides which
        // queue is used.
        preEvent(event);
        try {
            BlockingQueue<E> eventQueue = eventQueueMap
                    .computeIfAbsent(event.getEvent(), k -> new LinkedBlockingQueue<>(QUEUE_THRESHOLD));
            // add throws once 1000 events are waiting; the catch logs the event and drops it
            // rather than blocking the caller.
            eventQueue.add(event);
            LOGGER.info("Add Event to EventQueue EventType: {}", event.getEvent());
        } catch (Exception e) {
            //队列已经填满，则把EVENT打印日志并抛弃
            LOGGER.error("[EVENT COLLECTOR] add to eventQueue is full. Log this event and drop it. event={}, error={} ", event, e.getMessage(), e);
        }
    }
}
