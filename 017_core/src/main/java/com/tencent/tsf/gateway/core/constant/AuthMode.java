package com.tencent.tsf.gateway.core.constant;

/**
 * How a group authenticates its callers: not at all, or by the secret signature headers.
 */
public enum AuthMode {

    NONE,

    SECRET;

    /**
     * Null when the text names no mode; the case is ignored.
     */
    public static AuthMode getMode(String mode) {
        for (AuthMode authMode : values()) {
            if (authMode.name().equalsIgnoreCase(mode)) {
                return authMode;
            }
        }
        return null;
    }
}
