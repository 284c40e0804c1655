package com.tencent.tsf.gateway.core.constant;

/**
 * Status of an API or a group secret.
 */
public enum CommonStatus {

    ENABLED("enabled"),

    DISABLED("disabled");

    private final String status;

    CommonStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null when the text names no status; the case is ignored.
     */
    public static CommonStatus getStatus(String status) {
        for (CommonStatus commonStatus : values()) {
            if (commonStatus.status.equalsIgnoreCase(status)) {
                return commonStatus;
            }
        }
        return null;
    }
}
