package com.tencent.tsf.event.common;

import com.tencent.tsf.event.request.Event;

/**
 * 事件收集器
 *
 */
@FunctionalInterface
public interface EventCollector<E extends Event> {

    /**
     * 增加事件数据
     *
     * @param event 事件数据
     */
    void addEvent(E event);
}
