package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's ErrorStatus (femas-common): an error code and its message.
 */
public class ErrorStatus {

    public static final ErrorStatus INTERNAL = new ErrorStatus(Code.INTERNAL, null);

    private final Code code;

    private final String message;

    public ErrorStatus(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + (message == null ? "" : ": " + message);
    }

    public enum Code {
        INTERNAL,
        CIRCUIT_BREAKER
    }
}
