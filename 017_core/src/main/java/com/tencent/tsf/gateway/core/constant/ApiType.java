package com.tencent.tsf.gateway.core.constant;

/**
 * Kind of a group API: a microservice API routed through discovery, or an external API proxied to
 * its host.
 */
public enum ApiType {

    MS("ms"),

    EXTERNAL("external");

    private final String type;

    ApiType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Null when the text names no type; the case is ignored.
     */
    public static ApiType getApiType(String type) {
        for (ApiType apiType : values()) {
            if (apiType.type.equalsIgnoreCase(type) || apiType.name().equalsIgnoreCase(type)) {
                return apiType;
            }
        }
        return null;
    }
}
