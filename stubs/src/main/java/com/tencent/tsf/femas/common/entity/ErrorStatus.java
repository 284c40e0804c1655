package com.tencent.tsf.femas.common.entity;

/*
 * Stand-in for the femas framework's ErrorStatus (femas-common): an error code and its message.
 */
public class ErrorStatus {

    public static final ErrorStatus OK = new ErrorStatus(Code.OK, null);

    public static final ErrorStatus INTERNAL = new ErrorStatus(Code.INTERNAL, null);

    public static final ErrorStatus UNAUTHENTICATED = new ErrorStatus(Code.UNAUTHENTICATED, null);

    public static final ErrorStatus RESOURCE_EXHAUSTED = new ErrorStatus(Code.RESOURCE_EXHAUSTED, null);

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

    /**
     * The code as the HTTP status a span or stat records, e.g. "200" for OK.
     */
    public String StatusCode() {
        return String.valueOf(code.httpStatus);
    }

    @Override
    public String toString() {
        return code + (message == null ? "" : ": " + message);
    }

    public enum Code {
        OK(200),
        INTERNAL(500),
        CIRCUIT_BREAKER(503),
        UNAUTHENTICATED(401),
        RESOURCE_EXHAUSTED(429);

        private final int httpStatus;

        Code(int httpStatus) {
            this.httpStatus = httpStatus;
        }
    }
}
