/*
 * Moves request data between TsfCoreContext objects and the adaptor context, which is fetched once
 * from ContextFactory at class load. get copies sixteen adaptor values into a new object, set
 * copies the same sixteen back, and remove resets the adaptor context. Custom metadata is not
 * among the copied fields.
 */
package org.springframework.tsf.core.context;

import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;

public class TsfCoreContextHolder {

	private volatile static TsfAdaptorContext tsfAdaptorContext = (TsfAdaptorContext) ContextFactory.getContextInstance();

	/**
	 * Builds a fresh copy on every call. Its setters also write it back to the adaptor context, as
	 * set does.
	 */
	public static TsfCoreContext get() {
		TsfCoreContext tsfCoreContext = new TsfCoreContext();
		// live is still false here, so none of these setter calls writes back yet.
		tsfCoreContext.setTags(tsfAdaptorContext.getTsfUserTags());
		tsfCoreContext.setSystemTags(tsfAdaptorContext.getTsfSystemTags());
		tsfCoreContext.setUpstreamTags(tsfAdaptorContext.getTsfUpstreamTags());
		tsfCoreContext.setUpstreamSystemTags(tsfAdaptorContext.getTsfUpstreamSystemTags());
		tsfCoreContext.setTransferServiceName(tsfAdaptorContext.getTransferServiceName());
		tsfCoreContext.setTransferUrl(tsfAdaptorContext.getTransferUrl());
		tsfCoreContext.setDownstreamServiceName(tsfAdaptorContext.getDownstreamServiceName());
		tsfCoreContext.setDownstreamApi(tsfAdaptorContext.getDownstreamApi());
		tsfCoreContext.setRequestHttpMethod(tsfAdaptorContext.getRequestHttpMethod());
		tsfCoreContext.setDownstreamNamespaceId(tsfAdaptorContext.getDownstreamNamespaceId());
		tsfCoreContext.setDownstreamGroupId(tsfAdaptorContext.getDownstreamGroupId());
		tsfCoreContext.setDownstreamApplicationId(tsfAdaptorContext.getDownstreamApplicationId());
		tsfCoreContext.setDestTsfId(tsfAdaptorContext.getDestTsfId());
		tsfCoreContext.setDestTsfUnitId(tsfAdaptorContext.getDestTsfUnitId());
		tsfCoreContext.setDestTsfUnitType(tsfAdaptorContext.getDestTsfUnitType());
		tsfCoreContext.setRatelimitRuleId(tsfAdaptorContext.getRatelimitRuleId());
		// Enabled only after all fields are loaded. Turning it on earlier would make the first
		// setter push the half-filled object through set, overwriting adaptor values not yet
		// copied with null or empty lists.
		tsfCoreContext.live = true;
		return tsfCoreContext;
	}

	public static void set(TsfCoreContext tsfCoreContext) {
		// Every field is overwritten, with null or an empty list where the argument holds nothing,
		// so passing a partly filled context clears the rest.
		tsfAdaptorContext.setTsfUserTags(tsfCoreContext.getTags());
		tsfAdaptorContext.setTsfSystemTags(tsfCoreContext.getSystemTags());
		tsfAdaptorContext.setTsfUpstreamTags(tsfCoreContext.getUpstreamTags());
		tsfAdaptorContext.setTsfUpstreamSystemTags(tsfCoreContext.getUpstreamSystemTags());
		tsfAdaptorContext.setTransferUrl(tsfCoreContext.getTransferUrl());
		tsfAdaptorContext.setTransferServiceName(tsfCoreContext.getTransferServiceName());
		tsfAdaptorContext.setDownstreamServiceName(tsfCoreContext.getDownstreamServiceName());
		tsfAdaptorContext.setDownstreamApi(tsfCoreContext.getDownstreamApi());
		tsfAdaptorContext.setRequestHttpMethod(tsfCoreContext.getRequestHttpMethod());
		tsfAdaptorContext.setDownstreamNamespaceId(tsfCoreContext.getDownstreamNamespaceId());
		tsfAdaptorContext.setDownstreamGroupId(tsfCoreContext.getDownstreamGroupId());
		tsfAdaptorContext.setDownstreamApplicationId(tsfCoreContext.getDownstreamApplicationId());
		tsfAdaptorContext.setDestTsfId(tsfCoreContext.getDestTsfId());
		tsfAdaptorContext.setDestTsfUnitId(tsfCoreContext.getDestTsfUnitId());
		tsfAdaptorContext.setDestTsfUnitType(tsfCoreContext.getDestTsfUnitType());
		tsfAdaptorContext.setRatelimitRuleId(tsfCoreContext.getRatelimitRuleId());
	}

	public static void remove() {
		// Copies handed out earlier keep their values and stay live, so a later setter call on one
		// of them pushes those values back.
		tsfAdaptorContext.reset();
	}
}
