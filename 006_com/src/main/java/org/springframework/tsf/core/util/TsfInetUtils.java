package org.springframework.tsf.core.util;

import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;

/**
 * Finds the address this service is registered under.
 */
public class TsfInetUtils extends InetUtils {

	public TsfInetUtils(InetUtilsProperties properties) {
		super(properties);
	}
}
