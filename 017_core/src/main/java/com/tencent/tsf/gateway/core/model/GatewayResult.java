/*
 * A generic envelope bound by Jackson, which ignores unknown JSON properties so that extra fields
 * from the writer do not fail parsing. Subclasses such as GroupApiResult and GroupResult fix T,
 * which gives Jackson the item type of result despite erasure.
 */
package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Shape of every gateway data value in Consul KV and of the local copies: who wrote it, when, and
 * the list of items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GatewayResult<T> {

    /**
     * Null when the JSON has no result field, so callers must handle null as well as an empty
     * list.
     */
    private List<T> result;
    private String gatewayName;
    private String gatewayId;
    private String gatewayGroupId;
    private String updatedTime;
    /**
     * Boxed and null when absent; it has the same name and type as the field in GatewayRequest.
     */
    private Integer reversion;

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getGatewayGroupId() {
        return gatewayGroupId;
    }

    public void setGatewayGroupId(String gatewayGroupId) {
        this.gatewayGroupId = gatewayGroupId;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Integer getReversion() {
        return reversion;
    }

    public void setReversion(Integer reversion) {
        this.reversion = reversion;
    }
}
