package com.tencent.tsf.gateway.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.tsf.core.util.JacksonSerializer;

/**
 * A plugin instance: its id, type and place in the chain. A plugin type's class extends this with
 * its own arguments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginInfo {

    private String id;
    private String name;
    private String type;
    private Integer order;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Checks the instance before it is used; a plugin class adds checks of its arguments.
     */
    public void check() {
        if (StringUtils.isEmpty(id)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "plugin id");
        }
        if (StringUtils.isEmpty(type)) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_REQUIRED, "plugin type");
        }
    }

    /**
     * An argument that holds a JSON object of texts, e.g. {"name":"value"}; empty when not set.
     */
    protected static Map<String, String> toMap(String json, String argName) {
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyMap();
        }
        try {
            return JacksonSerializer.serializer.deserialize(json, new TypeReference<Map<String, String>>() {
            });
        } catch (IllegalArgumentException e) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_PARAMETER_INVALID, argName);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", type=" + type + ", order=" + order + "}";
    }
}
