package com.tencent.tsf.sleuth.log;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * java.util.logging counterpart of BlankPatternLayout: only the message and a line separator, so
 * each line is one raw span.
 */
public class TracingFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		return record.getMessage() + System.lineSeparator();
	}
}
