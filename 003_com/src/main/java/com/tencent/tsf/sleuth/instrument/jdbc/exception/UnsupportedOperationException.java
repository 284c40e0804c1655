/*
 * Shares its simple name with java.lang.UnsupportedOperationException, so within this package the
 * simple name refers to this class.
 */
package com.tencent.tsf.sleuth.instrument.jdbc.exception;

public class UnsupportedOperationException extends RuntimeException {

    private static final long serialVersionUID = 755607064328957235L;

    public UnsupportedOperationException(String message) {
        super(String.format("[TSF Sleuth] Unsupported Operation: %s", message));
    }
}
