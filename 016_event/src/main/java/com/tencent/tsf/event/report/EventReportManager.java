/*
 * Caches one TsfEventReport per event center address, keyed as ip plus "_" plus port;
 * AbstractEventCollector gets its report through here.
 */
package com.tencent.tsf.event.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class EventReportManager {

    private static Map<String, EventReport<?>> eventReportMap = new ConcurrentHashMap<>();

    public static EventReport getEventReport(String eventCenterIp, Integer eventCenterPort) {
        if (StringUtils.isEmpty(eventCenterIp)) {
            throw new IllegalArgumentException("event center ip not be null");
        }
        if (eventCenterPort == null || eventCenterPort == 0) {
            throw new IllegalArgumentException("event center ip not be null or zero");
        }
        // 每个ip和端口对应一个事件上报
        String key = eventCenterIp + "_" + eventCenterPort;
        if (eventReportMap.containsKey(key)) {
            return eventReportMap.get(key);
        }
        // On a miss the new report builds its URI once in its constructor, so the cached instance
        // keeps that target for its lifetime.
        TsfEventReport eventReport = new TsfEventReport(eventCenterIp, eventCenterPort);
        eventReportMap.put(key, eventReport);
        return eventReport;
    }

}
