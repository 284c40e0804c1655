/*
 * Caches one collector per event center ip and port, so all callers that target the same address
 * share its queues and flush thread.
 */
package com.tencent.tsf.event.common;

import com.tencent.tsf.event.request.Event;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 事件收集器管理
 *
 */
public class EventCollectorManager {

    private static Map<String, EventCollector> eventCollectorMap = new HashMap<>();

    /**
     * Synchronized so two first calls for one address cannot each build a collector, and with it a
     * scheduler thread.
     */
    public static synchronized EventCollector<Event> getEventCollector(String eventCenterIp, Integer eventCenterPort) {
        if (StringUtils.isEmpty(eventCenterIp)) {
            throw new IllegalArgumentException("event center ip not be null");
        }
        if (eventCenterPort == null || eventCenterPort == 0) {
            throw new IllegalArgumentException("event center ip not be null or zero");
        }
        // 每个ip和端口对应一个事件收集器
        String key = eventCenterIp + "_" + eventCenterPort;
        if (eventCollectorMap.containsKey(key)) {
            return eventCollectorMap.get(key);
        }
        // Built only on a miss; its key, ip plus "_" plus port, also keys EventReportManager, so
        // the collector reuses that cached report.
        EventCollector<Event> result = new DefaultTsfEventCollector(eventCenterIp, eventCenterPort);
        eventCollectorMap.put(key, result);
        return result;
    }
}
