/*
 * Formats each logging event as its formatted message followed by the platform line separator,
 * with no timestamp, level or logger name.
 */
package com.tencent.tsf.sleuth.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

public class BlankPatternLayout extends LayoutBase<ILoggingEvent> {

	@Override
	public String doLayout(ILoggingEvent event) {
		StringBuffer buffer = new StringBuffer(128);
		buffer.append(event.getFormattedMessage());
		buffer.append(CoreConstants.LINE_SEPARATOR);
		return buffer.toString();
	}

}
