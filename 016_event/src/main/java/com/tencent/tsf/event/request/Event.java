package com.tencent.tsf.event.request;

/**
 * 事件
 * <p>
 * The event type (e.g. EventType.RATE_LIMIT) keys the collector's queues.
 */
public class Event {

    private String event;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
