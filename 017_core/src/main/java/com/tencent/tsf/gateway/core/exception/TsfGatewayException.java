package com.tencent.tsf.gateway.core.exception;

/**
 * A gateway error raised while handling a request; its message is the error's format filled with
 * the arguments.
 */
public class TsfGatewayException extends RuntimeException {

    private final TsfGatewayError gatewayError;

    public TsfGatewayException(TsfGatewayError gatewayError, Object... args) {
        super(gatewayError.getMessage(args));
        this.gatewayError = gatewayError;
    }

    public TsfGatewayError getGatewayError() {
        return gatewayError;
    }
}
