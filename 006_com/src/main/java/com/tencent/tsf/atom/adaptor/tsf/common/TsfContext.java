package com.tencent.tsf.atom.adaptor.tsf.common;

import com.tencent.tsf.util.TsfTagUtils;

import java.util.Map;

import org.springframework.tsf.core.entity.Tag;

/**
 * Delegates to TsfTagUtils, which applies the given control flags to every tag it puts.
 */
public class TsfContext {

	public static void putTags(Map<String, String> tags, Tag.ControlFlag... controlFlags) {
		TsfTagUtils.putTags(tags, controlFlags);
	}

	public static void putTag(String key, String value, Tag.ControlFlag... controlFlags) {
		TsfTagUtils.putTag(key, value, controlFlags);
	}
}
