package com.tencent.tsf.atom.trace.sender;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each span as it is, one JSON span per line, without time or level.
 */
public class TracingFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        return record.getMessage() + System.lineSeparator();
    }
}
