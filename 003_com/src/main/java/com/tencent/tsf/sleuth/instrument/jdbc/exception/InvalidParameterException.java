/*
 * Unchecked exception with a tagged message, for example x becomes "[TSF Sleuth] Invalid
 * Parameter: x".
 */
package com.tencent.tsf.sleuth.instrument.jdbc.exception;

public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = 6787002493983956571L;

    public InvalidParameterException(String message) {
        super(String.format("[TSF Sleuth] Invalid Parameter: %s", message));
    }
}
