package org.springframework.tsf.core.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * The context was asked to hold what it can not, e.g. a tag over the limits.
 */
public class TsfContextException extends RuntimeException {

	/**
	 * The message is the pattern with each "{}" replaced by the next argument.
	 */
	public TsfContextException(String pattern, Object... args) {
		super(MessageFormatter.arrayFormat(pattern, args).getMessage());
	}
}
