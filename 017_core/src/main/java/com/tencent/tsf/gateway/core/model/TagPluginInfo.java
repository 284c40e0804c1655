package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import java.util.Map;

/**
 * The tag plugin's argument: the tags to put on the request, as a JSON object of tag names and
 * values (tagJson, e.g. {"channel":"mini-program"}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagPluginInfo extends PluginInfo {

    private String tagJson;

    public String getTagJson() {
        return tagJson;
    }

    public void setTagJson(String tagJson) {
        this.tagJson = tagJson;
    }

    @Override
    public void check() {
        super.check();
        if (toTagMap().isEmpty()) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "tagJson");
        }
    }

    public Map<String, String> toTagMap() {
        return toMap(tagJson, "tagJson");
    }
}
