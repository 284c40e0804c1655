/*
 * Formats each stat log record as its bare message on one line.
 */
package com.tencent.tsf.monitor.invocation.reporter;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/*
 * @Description 调用统计日志格式: 每条统计一行, 只有消息本身
 */
public class InvocationStatFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // getMessage is used raw, so record parameters are not substituted.
        return record.getMessage() + System.lineSeparator();
    }
}
