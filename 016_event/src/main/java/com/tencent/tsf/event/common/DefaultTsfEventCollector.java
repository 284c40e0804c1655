/*
 * Concrete collector for plain Event, built by EventCollectorManager; it keeps the base queueing
 * and flushing with an empty pre-queue hook.
 */
package com.tencent.tsf.event.common;

import com.tencent.tsf.event.request.Event;

/**
 * TSF集群内事件收集器
 *
 */
public class DefaultTsfEventCollector extends AbstractEventCollector<Event> {

    public DefaultTsfEventCollector(String eventCenterIp, Integer eventCenterPort) {
        super(eventCenterIp, eventCenterPort);
    }

    /**
     * 当前无特殊事件入列前处理逻辑
     *
     * @param event 事件数据
     */
    @Override
    protected void preEvent(Event event) {
        return;
    }
}
