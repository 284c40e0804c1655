package org.springframework.tsf.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.tsf.core.context.TsfCoreContextHolder;

/**
 * What unit (cell) routing knows about this deployment: its TSF id, its unit and the multi-cloud
 * unit gateways, as loaded from the registry.
 */
public class TsfUnitCoreUtil {

	public static final String SELF_TSF_ID = "selfTsfId";

	public static final String SELF_UNIT_ID = "selfUnitId";

	public static final String TSF_MULTI_CLOUD_UNIT_INFO = "tsfMultiCloudUnitInfo";

	private static final Map<String, Object> UNIT_CONTEXT_MAP = new ConcurrentHashMap<>();

	public static Map<String, Object> getUnitContextMap() {
		return UNIT_CONTEXT_MAP;
	}

	public static String getSelfTsfId() {
		return (String) UNIT_CONTEXT_MAP.get(SELF_TSF_ID);
	}

	/**
	 * Whether a unit rule sent the current call to a unit gateway of another namespace.
	 */
	public static boolean isTransToOtherNamespace() {
		return TsfCoreContextHolder.get().getTransferServiceName() != null;
	}
}
