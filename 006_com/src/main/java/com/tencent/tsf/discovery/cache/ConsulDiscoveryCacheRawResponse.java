package com.tencent.tsf.discovery.cache;

import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable snapshot of a Consul health-service RawResponse that can be stored as JSON. The
 * constructor decodes the raw JSON body into HealthService objects with the Consul library's Gson
 * and stamps the current time. toRawResponse encodes the list back to JSON to rebuild a
 * RawResponse. The no-arg constructor and setters let Jackson rebuild an instance from a cache
 * file, and TsfDiscoveryCacheClient uses updateTime to judge expiry.
 */
public class ConsulDiscoveryCacheRawResponse implements Serializable {

    private static final long serialVersionUID = 9011058680564857751L;

    private int statusCode;

    private String statusMessage;

    /**
     * Kept decoded rather than as raw text, so the cache file holds structured JSON; it is
     * re-encoded on the way out.
     */
    private List<HealthService> content;

    /**
     * This field and the known-leader and last-contact fields are copied unchanged from the
     * response. They are boxed, so they may be null after loading.
     */
    private Long consulIndex;

    private Boolean consulKnownLeader;

    private Long consulLastContact;

    /**
     * Epoch milliseconds taken when built from a RawResponse. A null value makes
     * TsfDiscoveryCacheClient.loadCache discard the entry.
     */
    private Long updateTime;

    /**
     * Needed by Jackson's readValue in ConsulDiscoveryCacheHelper, which then fills the fields
     * through the setters.
     */
    public ConsulDiscoveryCacheRawResponse() {
    }

    public ConsulDiscoveryCacheRawResponse(RawResponse rawResponse) {
        this.statusCode = rawResponse.getStatusCode();
        this.statusMessage = rawResponse.getStatusMessage();
        // The anonymous TypeToken keeps the generic List<HealthService> type for Gson. A null body
        // yields null content.
        this.content = GsonFactory.getGson().fromJson(rawResponse.getContent(), new TypeToken<List<HealthService>>() {
        }.getType());
        this.consulIndex = rawResponse.getConsulIndex();
        this.consulKnownLeader = rawResponse.isConsulKnownLeader();
        this.consulLastContact = rawResponse.getConsulLastContact();
        this.updateTime = System.currentTimeMillis();
    }

    public RawResponse toRawResponse() {
        // The body is rebuilt by Gson, so its formatting can differ from the original response
        // text.
        return new RawResponse(statusCode, statusMessage, GsonFactory.getGson().toJson(content), consulIndex, consulKnownLeader, getConsulLastContact());
    }

    /**
     * Same as above, but the caller's index replaces the stored one: a cached index of 42 passed
     * through toRawResponse(57) gives a response carrying 57.
     */
    public RawResponse toRawResponse(Long consulIndex) {
        return new RawResponse(statusCode, statusMessage, GsonFactory.getGson().toJson(content), consulIndex, consulKnownLeader, getConsulLastContact());
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public List<HealthService> getContent() {
        return content;
    }

    public void setContent(List<HealthService> content) {
        this.content = content;
    }

    public Long getConsulIndex() {
        return consulIndex;
    }

    public void setConsulIndex(Long consulIndex) {
        this.consulIndex = consulIndex;
    }

    public Boolean getConsulKnownLeader() {
        return consulKnownLeader;
    }

    public void setConsulKnownLeader(Boolean consulKnownLeader) {
        this.consulKnownLeader = consulKnownLeader;
    }

    public Long getConsulLastContact() {
        return consulLastContact;
    }

    public void setConsulLastContact(Long consulLastContact) {
        this.consulLastContact = consulLastContact;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "ConsulDiscoveryCacheRawResponse{" +
                "statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                ", content=" + content +
                ", consulIndex=" + consulIndex +
                ", consulKnownLeader=" + consulKnownLeader +
                ", consulLastContact=" + consulLastContact +
                ", updateTime=" + updateTime +
                '}';
    }
}
