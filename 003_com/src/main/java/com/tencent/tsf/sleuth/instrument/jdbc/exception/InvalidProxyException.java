/*
 * Unchecked exception with a tagged message, for example x becomes "[TSF Sleuth] Invalid Proxy:
 * x".
 */
package com.tencent.tsf.sleuth.instrument.jdbc.exception;

public class InvalidProxyException extends RuntimeException {

    private static final long serialVersionUID = 6756193664985356207L;

    public InvalidProxyException(String message) {
        super(String.format("[TSF Sleuth] Invalid Proxy: %s", message));
    }
}
