package com.tencent.tsf.atom.monitor.invocation.reporter;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each stat line as it is, one per line, without time or level.
 */
public class InvocationStatFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        return record.getMessage() + System.lineSeparator();
    }
}
