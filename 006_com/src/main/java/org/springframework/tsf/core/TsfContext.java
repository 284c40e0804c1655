package org.springframework.tsf.core;

import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.util.TsfTagUtils;

import java.util.Map;

import org.springframework.tsf.core.entity.Tag;

/**
 * The context of this service and of the current request: this service's names, the calling
 * service's metadata and the tags passed on to the services called next. All of it is held by
 * TsfAdaptorContext.
 */
public class TsfContext {

	public static String getServiceName() {
		return TsfAdaptorContext.getServiceName();
	}

	public static String getNamespaceId() {
		return Context.getSystemTag("namespace.id");
	}

	public static String getToken() {
		return ContextFactory.getContextInstance().getToken();
	}

	public static String getUpstreamServiceName() {
		return Context.getRpcInfo().get("source.service.name");
	}

	public static String getUpstreamNamespaceId() {
		return Context.getRpcInfo().get("source.namespace.id");
	}

	public static String getUpstreamApplicationId() {
		return Context.getRpcInfo().get("source.application.id");
	}

	public static String getUpstreamGroupId() {
		return Context.getRpcInfo().get("source.group.id");
	}

	/**
	 * Over the limits (16 tags, 32-byte keys, 128-byte values) a TsfContextException is thrown.
	 */
	public static void putTags(Map<String, String> tags, Tag.ControlFlag... flags) {
		TsfTagUtils.putTags(tags, flags);
	}

	public static void putTag(String key, String value, Tag.ControlFlag... flags) {
		TsfTagUtils.putTag(key, value, flags);
	}
}
