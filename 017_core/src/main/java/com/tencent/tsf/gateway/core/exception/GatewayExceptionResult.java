/*
 * Holds the fields of the JSON body sent with a gateway error answer, with plain getters and
 * setters and no checks.
 */
package com.tencent.tsf.gateway.core.exception;

/**
 * JSON body of an error answer.
 */
public class GatewayExceptionResult {

    private String requestId;
    private String path;
    /**
     * An int, so it reads 0 until set, while every other field reads null.
     */
    private int status;
    private String error;
    private String message;
    private String exception;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
