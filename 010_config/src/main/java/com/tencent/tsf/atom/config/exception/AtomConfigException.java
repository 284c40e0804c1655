/*
 * Unchecked exception with a message and an optional cause, so methods throwing it need not
 * declare it.
 */
package com.tencent.tsf.atom.config.exception;

public class AtomConfigException extends RuntimeException{

	public AtomConfigException(String message) {
		super(message);
	}

	public AtomConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
