package com.tencent.tsf.event;

import java.util.List;

/**
 * A batch of events of one application and region, the body of one post to the event master.
 */
public class TsfGenericEvent {

    private List<TsfEventData> eventData;

    private String appId;

    private String region;

    public void setEventData(List<TsfEventData> eventData) {
        this.eventData = eventData;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
