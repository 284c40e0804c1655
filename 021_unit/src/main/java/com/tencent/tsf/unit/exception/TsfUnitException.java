/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.tencent.tsf.unit.exception;

/**
 * Unit module exception.
 * 
 *
 */
public class TsfUnitException extends RuntimeException {

    private static final long serialVersionUID = 5109273845175197989L;

    public TsfUnitException(String message) {
        super(message);
    }

}
