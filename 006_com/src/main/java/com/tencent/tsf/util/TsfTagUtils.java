/*
 * Forwards tags and their control flags to the adaptor context, which is taken once from
 * ContextFactory at class load.
 */
package com.tencent.tsf.util;

import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.tsf.core.entity.Tag;

public class TsfTagUtils {

	private volatile static TsfAdaptorContext tsfAdaptorContext = (TsfAdaptorContext) ContextFactory.getContextInstance();

	public static void putTags(Map<String, String> tagMap, Tag.ControlFlag... flags) {
		tsfAdaptorContext.putTags(tagMap, flags);
	}

	public static void putTag(String key, String value, Tag.ControlFlag... flags) {
		// Wraps one key-value pair in a new map so it goes through the same putTags path.
		Map<String, String> map = new HashMap<>();
		map.put(key, value);
		putTags(map, flags);
	}
}
