/*
 * Applies logger level changes from configuration: when a key under the logger.level prefix
 * changes value, the part of the key after that prefix and the new value are passed to
 * TLoggerContext.setLevel.
 */
package com.tencent.tsf.logger;

import com.tencent.tsf.consul.config.watch.ConfigChangeCallback;
import com.tencent.tsf.consul.config.watch.ConfigChangeListener;
import com.tencent.tsf.consul.config.watch.ConfigProperty;

import java.util.Objects;

import org.springframework.util.StringUtils;

/**
 * 监听配置变化,日志级别变更监听器
 */
@ConfigChangeListener(prefix = "logger.level", async = true)
public class TLoggerListener implements ConfigChangeCallback {

	@Override
	public void callback(ConfigProperty oldProperty, ConfigProperty newProperty) {
		// 值不变的情况不更新
		if (Objects.equals(oldProperty.getValue(), newProperty.getValue())) {
			return;
		}
		String loggerPrefix = newProperty.getKey();
		// Drops the 13 characters of "logger.level.", so "logger.level.com.foo" yields "com.foo";
		// Math.min keeps shorter keys from throwing.
		String loggerName = loggerPrefix.substring(Math.min(13, loggerPrefix.length()));
		// The bare key "logger.level" or "logger.level." leaves no logger name, so no level is set.
		if (StringUtils.isEmpty(loggerName)) {
			return;
		}
		// String.valueOf turns a null value into the text "null" instead of failing.
		String value = String.valueOf(newProperty.getValue());
		TLoggerContext.setLevel(loggerName, value);

	}

}
