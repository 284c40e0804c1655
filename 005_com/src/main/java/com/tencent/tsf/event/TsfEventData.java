package com.tencent.tsf.event;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One event sent to the event master; Gson writes the fields as they are named here.
 */
public class TsfEventData {

    /**
     * time stamp in seconds
     */
    private long occurTime;

    private String eventName;

    /**
     * DiscoveryEventCollector.ERROR or SUCCESS
     */
    private byte status;

    private List<TsfEventDataPair> dimensions;

    @SerializedName("additional_msg")
    private List<TsfEventDataPair> additionalMsg;

    private String instanceId;

    public void setOccurTime(long occurTime) {
        this.occurTime = occurTime;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setDimensions(List<TsfEventDataPair> dimensions) {
        this.dimensions = dimensions;
    }

    public void setAdditionalMsg(List<TsfEventDataPair> additionalMsg) {
        this.additionalMsg = additionalMsg;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
