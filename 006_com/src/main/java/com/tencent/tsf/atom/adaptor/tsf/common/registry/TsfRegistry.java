package com.tencent.tsf.atom.adaptor.tsf.common.registry;

import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.util.TsfSdkVersion;

import java.util.HashMap;
import java.util.Map;

public class TsfRegistry {

	/**
	 * The metadata an instance of this process registers with: its TSF ids and versions, from the
	 * settings TsfContext.init() read. A new map on each call, so a caller may add to it.
	 */
	public static Map<String, String> getRegisterMetadataMap() {
		Map<String, String> metadata = new HashMap<>();
		put(metadata, "TSF_APPLICATION_ID", "application.id");
		put(metadata, "TSF_PROG_VERSION", "application.version");
		put(metadata, "TSF_GROUP_ID", "group.id");
		put(metadata, "TSF_INSTNACE_ID", "instance.id");
		put(metadata, "TSF_NAMESPACE_ID", "namespace.id");
		put(metadata, "TSF_REGION", "region");
		put(metadata, "TSF_ZONE", "zone");
		String sdkVersion = TsfSdkVersion.get();
		if (sdkVersion != null) {
			metadata.put(TsfSdkVersion.SDK_VERSION_KEY, sdkVersion);
		}
		return metadata;
	}

	private static void put(Map<String, String> metadata, String key, String systemTag) {
		String value = TsfContext.getSystemTag(systemTag);
		if (value != null) {
			metadata.put(key, value);
		}
	}
}
