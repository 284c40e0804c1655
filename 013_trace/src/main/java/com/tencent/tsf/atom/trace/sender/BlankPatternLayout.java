/*
 * Formats a logging event as only its formatted message followed by the platform line separator,
 * so each trace JSON record lands on its own bare line.
 */
package com.tencent.tsf.atom.trace.sender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

/**
 * json消息无需添加时间戳等其他信息
 */
public class BlankPatternLayout extends LayoutBase<ILoggingEvent> {
    @Override
    public String doLayout(ILoggingEvent event) {
        StringBuffer sbuf = new StringBuffer(128);
        sbuf.append(event.getFormattedMessage());
        sbuf.append(CoreConstants.LINE_SEPARATOR);
        return sbuf.toString();
    }
}
