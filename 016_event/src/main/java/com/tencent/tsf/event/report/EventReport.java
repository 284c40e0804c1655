package com.tencent.tsf.event.report;

import com.tencent.tsf.event.request.Event;

import java.util.List;

/**
 * 事件数据上报
 *
 */
public interface EventReport<E extends Event> {

    /**
     * 上报事件流
     *
     * @param eventData 事件流
     */
    void postEvent(List<E> eventData);
}
