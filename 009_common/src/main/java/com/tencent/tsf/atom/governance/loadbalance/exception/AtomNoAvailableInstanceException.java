package com.tencent.tsf.atom.governance.loadbalance.exception;

/**
 * No instance is left to choose from.
 */
public class AtomNoAvailableInstanceException extends RuntimeException {

    public AtomNoAvailableInstanceException(String message) {
        super(message);
    }
}
