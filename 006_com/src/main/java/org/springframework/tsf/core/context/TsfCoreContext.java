/*
 * Holds one request's routing data behind typed getters and setters over a single string-keyed
 * map: user, system and upstream tags, downstream service and API, transfer target, destination
 * unit and rate-limit rule id. Tag-list getters never return null and hand back a new empty list
 * when nothing is stored. The string getters return null for an absent key. The scene-filtered tag
 * getters select tags by control flag and return read-only lists.
 */
package org.springframework.tsf.core.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.springframework.tsf.core.entity.Tag;

/**
 * Per-request values keyed by the constants below, in a HashMap with no synchronization; on the
 * copies TsfCoreContextHolder.get() hands out, each put and remove is written through to the
 * adaptor context.
 */
public final class TsfCoreContext {

	/**
	 * Map keys; each accessor pair below reads and writes exactly one of them.
	 */
	public static final String TAGS = "tsf-tags";

	public static final String UPSTREAM_TAGS = "tsf-upstream-tags";

	public static final String METADATA = "tsf-metadata";

	public static final String UPSTREAM_METADATA = "tsf-upstream-metadata";

	public static final String CUSTOM_METADATA = "tsf-custom-metadata";

	public static final String DOWNSTREAM_SERVICE_NAME = "tsf-downstream-service-name";

	public static final String CURRENT_API = "tsf-current-api";

	public static final String DOWNSTREAM_API = "tsf-downstream-api";

	public static final String REQUEST_HTTP_METHOD = "tsf-request-http-method";

	public static final String SYSTEM_TAGS = "tsf-system-tags";

	public static final String UPSTREAM_SYSTEM_TAGS = "tsf-upstream-system-tags";

	public static final String TRANSFER_URL = "tsf-transfer-url";

	public static final String TRANSFER_SERVICE_NAME = "tsf-transfer-service-name";

	public static final String DOWNSTREAM_NAMESPACE_ID = "tsf-downstream-namespace-id";

	public static final String DOWNSTREAM_GROUP_ID = "tsf-downstream-group-id";

	public static final String DOWNSTREAM_APPLICATION_ID = "tsf-downstream-application-id";

	public static final String DEST_TSF_ID = "tsf-dest-tsf-id";

	public static final String DEST_TSF_UNIT_ID = "tsf-dest-tsf-unit-id";

	public static final String DEST_TSF_UNIT_TYPE = "tsf-dest-tsf-unit-type";

	public static final String RATELIMIT_RULE_ID = "tsf-ratelimit-rule-id";

	/**
	 * Set on the copies TsfCoreContextHolder.get() hands out, so that a change made through their
	 * setters also reaches the adaptor context.
	 */
	boolean live;

	/**
	 * Only put and remove are overridden, so only they trigger the write-back; mutators such as
	 * putAll or clear would change the map without it.
	 */
	private HashMap<String, Object> context = new HashMap<String, Object>() {
		@Override
		public Object put(String key, Object value) {
			Object old = super.put(key, value);
			if (live) {
				// TsfCoreContextHolder.set copies all sixteen held fields, not only the changed
				// one. A single setter therefore re-pushes the whole object, and on the adaptor
				// side absent tag lists become empty lists and absent strings become null.
				TsfCoreContextHolder.set(TsfCoreContext.this);
			}
			return old;
		}

		@Override
		public Object remove(Object key) {
			Object old = super.remove(key);
			if (live) {
				TsfCoreContextHolder.set(TsfCoreContext.this);
			}
			return old;
		}
	};

	public List<Tag> getTags() {
		Object tags = context.get(TAGS);
		// The stored list itself is returned, so changing it alters the held tags without any put
		// and therefore without write-back; the empty default is not stored.
		return null == tags ? new ArrayList<>() : (List<Tag>) tags;
	}

	public List<Tag> getTags(Tag.Scene scene) {
		Tag.ControlFlag flagShouldExist = null;
		// Only Scene.UNIT maps to a flag; for any other scene flagShouldExist stays null and the
		// result is always empty.
		switch (scene) {
			case UNIT:
				flagShouldExist = Tag.ControlFlag.IN_UNIT;
				break;
			default:
		}
		List<Tag> tags = getTags();
		List<Tag> resultTags = new ArrayList<>();
		// Example: tags A with IN_UNIT and B without it, filtered for UNIT, give [A].
		for (Tag tag : tags) {
			Set<Tag.ControlFlag> tagFlagSets = tag.getFlags();
			if (flagShouldExist != null && tagFlagSets.contains(flagShouldExist)) {
				resultTags.add(tag);
			}
		}
		return Collections.unmodifiableList(resultTags);
	}

	/**
	 * Same filter as getTags(Scene), applied to the upstream tags.
	 */
	public List<Tag> getUpstreamTags(Tag.Scene scene) {
		Tag.ControlFlag flagShouldExist = null;
		switch (scene) {
			case UNIT:
				flagShouldExist = Tag.ControlFlag.IN_UNIT;
				break;
		}
		List<Tag> tags = getUpstreamTags();
		List<Tag> resultTags = new ArrayList<>();
		for (Tag tag : tags) {
			Set<Tag.ControlFlag> tagFlagSets = tag.getFlags();
			if (flagShouldExist != null && tagFlagSets.contains(flagShouldExist)) {
				resultTags.add(tag);
			}
		}
		return Collections.unmodifiableList(resultTags);
	}

	public void setTags(List<Tag> tags) {
		// A null list is stored as is; getTags then yields an empty list.
		context.put(TAGS, tags);
	}

	public List<Tag> getSystemTags() {
		Object tags = context.get(SYSTEM_TAGS);
		return null == tags ? new ArrayList<>() : (List<Tag>) tags;
	}

	public void setSystemTags(List<Tag> systemTags) {
		context.put(SYSTEM_TAGS, systemTags);
	}

	public List<Tag> getUpstreamSystemTags() {
		Object tags = context.get(UPSTREAM_SYSTEM_TAGS);
		return null == tags ? new ArrayList<>() : (List<Tag>) tags;
	}

	public void setUpstreamSystemTags(List<Tag> systemTags) {
		context.put(UPSTREAM_SYSTEM_TAGS, systemTags);
	}

	public List<Tag> getUpstreamTags() {
		Object upstreamTags = context.get(UPSTREAM_TAGS);
		return null == upstreamTags ? new ArrayList<>() : (List<Tag>) upstreamTags;
	}

	public void setUpstreamTags(List<Tag> upstreamTags) {
		context.put(UPSTREAM_TAGS, upstreamTags);
	}

	public String getTransferUrl() {
		// An absent key gives null; the cast expects the String stored by setTransferUrl.
		return (String) context.get(TRANSFER_URL);
	}

	public void setTransferUrl(String transferUrl) {
		context.put(TRANSFER_URL, transferUrl);
	}

	/**
	 * Removes the key rather than storing null; when live is set, both paths write back through
	 * TsfCoreContextHolder.set.
	 */
	public void removeTransferUrl() {
		context.remove(TRANSFER_URL);
	}

	public String getTransferServiceName() {
		return (String) context.get(TRANSFER_SERVICE_NAME);
	}

	public void setTransferServiceName(String transferServiceName) {
		context.put(TRANSFER_SERVICE_NAME, transferServiceName);
	}

	public void removeTransferServiceName() {
		context.remove(TRANSFER_SERVICE_NAME);
	}

	public String getDownstreamServiceName() {
		return (String) context.get(DOWNSTREAM_SERVICE_NAME);
	}

	public void setDownstreamServiceName(String downstreamServiceName) {
		context.put(DOWNSTREAM_SERVICE_NAME, downstreamServiceName);
	}

	public String getRequestHttpMethod() {
		return (String) context.get(REQUEST_HTTP_METHOD);
	}

	public void setRequestHttpMethod(String requestHttpMethod) {
		context.put(REQUEST_HTTP_METHOD, requestHttpMethod);
	}

	public String getDownstreamApi() {
		return (String) context.get(DOWNSTREAM_API);
	}

	public void setDownstreamApi(String downstreamApi) {
		context.put(DOWNSTREAM_API, downstreamApi);
	}

	/**
	 * Untyped and not copied by TsfCoreContextHolder get or set, so this value lives only on this
	 * object.
	 */
	public Object getCustomMetadata() {
		return context.get(CUSTOM_METADATA);
	}

	public void setCustomMetadata(Object customMetadata) {
		context.put(CUSTOM_METADATA, customMetadata);
	}

	public String getDownstreamNamespaceId() {
		return (String) context.get(DOWNSTREAM_NAMESPACE_ID);
	}

	public void setDownstreamNamespaceId(String downstreamNamespaceId) {
		context.put(DOWNSTREAM_NAMESPACE_ID, downstreamNamespaceId);
	}

	public String getDownstreamGroupId() {
		return (String) context.get(DOWNSTREAM_GROUP_ID);
	}

	public void setDownstreamGroupId(String downstreamGroupId) {
		context.put(DOWNSTREAM_GROUP_ID, downstreamGroupId);
	}

	public String getDownstreamApplicationId() {
		return (String) context.get(DOWNSTREAM_APPLICATION_ID);
	}

	public void setDownstreamApplicationId(String downstreamApplicationId) {
		context.put(DOWNSTREAM_APPLICATION_ID, downstreamApplicationId);
	}

	public String getDestTsfId() {
		return (String) context.get(DEST_TSF_ID);
	}

	public void setDestTsfId(String destTsfId) {
		context.put(DEST_TSF_ID, destTsfId);
	}

	public String getDestTsfUnitId() {
		return (String) context.get(DEST_TSF_UNIT_ID);
	}

	public void setDestTsfUnitId(String destTsfUnitId) {
		context.put(DEST_TSF_UNIT_ID, destTsfUnitId);
	}

	public String getDestTsfUnitType() {
		return (String) context.get(DEST_TSF_UNIT_TYPE);
	}

	public void setDestTsfUnitType(String destTsfUnitType) {
		context.put(DEST_TSF_UNIT_TYPE, destTsfUnitType);
	}

	public String getRatelimitRuleId() {
		return (String) context.get(RATELIMIT_RULE_ID);
	}

	/**
	 * Package-private, so only classes in this package, such as TsfCoreContextHolder, can set it.
	 */
	void setRatelimitRuleId(String ratelimitRuleId) {
		context.put(RATELIMIT_RULE_ID, ratelimitRuleId);
	}
}
