package com.tencent.tsf.gateway.core.exception;

/**
 * Gateway errors with the HTTP status they answer with, a code and a message format that takes the
 * exception's arguments.
 */
public enum TsfGatewayError {

    GATEWAY_INTERNAL_ERROR(500, 10000, "Gateway Internal Error"),

    GATEWAY_INIT_ERROR(500, 10001, "Gateway Init Error"),

    GATEWAY_FILE_ERROR(500, 10002, "Gateway File Error"),

    GATEWAY_SERIALIZE_ERROR(500, 10003, "Gateway Serialize Error"),

    GATEWAY_BAD_REQUEST(400, 20000, "Bad Request"),

    GATEWAY_PARAMETER_REQUIRED(400, 20001, "Parameter Required", "%s is required"),

    GATEWAY_PARAMETER_INVALID(400, 20002, "Parameter Invalid", "%s is invalid"),

    GATEWAY_AUTH_FAILED(401, 30000, "Auth Failed"),

    GATEWAY_AUTH_ERROR(401, 30001, "Auth Error"),

    GATEWAY_REQUEST_FORBIDDEN(403, 30002, "Request Forbidden"),

    GATEWAY_REQUEST_NOT_FOUND(404, 40000, "Request Not Found"),

    GATEWAY_REMOTE_REQUEST_INVALID(502, 50000, "Remote Request Invalid");

    private final int httpStatus;

    private final int code;

    private final String message;

    private final String format;

    TsfGatewayError(int httpStatus, int code, String message) {
        this(httpStatus, code, message, "%s");
    }

    TsfGatewayError(int httpStatus, int code, String message, String format) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message;
        this.format = format;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message for these arguments: the format filled with them, or the plain message when
     * there are none.
     */
    public String getMessage(Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        return String.format(format, args);
    }
}
