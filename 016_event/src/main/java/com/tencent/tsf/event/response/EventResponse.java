package com.tencent.tsf.event.response;

/**
 * 事件中心应答: discovery event posts read retCode (0 is success), event reports read errorInfo
 * (blank is success).
 */
public class EventResponse {

    private int retCode;

    private String errorInfo;

    public int getRetCode() {
        return retCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
