/*
 * Carries the gateway group id, together with the reversion number and updated time of the data
 * held locally, plus a request id. All fields are mutable and null until set.
 */
package com.tencent.tsf.gateway.core.model;

/**
 * Sync request naming the gateway group and the version of the data held locally.
 */
public class GatewayRequest {

    private String requestId;
    /**
     * Boxed, so null means no version is known yet, which is distinct from 0.
     */
    private Integer reversion;
    private String updatedTime;
    private String gatewayGroupId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Integer getReversion() {
        return reversion;
    }

    public void setReversion(Integer reversion) {
        this.reversion = reversion;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getGatewayGroupId() {
        return gatewayGroupId;
    }

    public void setGatewayGroupId(String gatewayGroupId) {
        this.gatewayGroupId = gatewayGroupId;
    }
}
