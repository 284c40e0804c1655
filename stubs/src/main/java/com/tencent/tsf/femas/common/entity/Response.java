package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's Response (femas-common): how a call ended.
 */
public class Response {

    private Throwable error;

    private ErrorStatus errorStatus;

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(ErrorStatus errorStatus) {
        this.errorStatus = errorStatus;
    }
}
