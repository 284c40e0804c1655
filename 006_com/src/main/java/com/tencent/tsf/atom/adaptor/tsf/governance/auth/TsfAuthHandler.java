package com.tencent.tsf.atom.adaptor.tsf.governance.auth;

import com.tencent.tsf.atom.adaptor.tsf.governance.TsfGovernanceConfig;
import com.tencent.tsf.atom.governance.auth.AuthorizationManager;
import com.tencent.tsf.atom.governance.auth.entity.AuthRule;
import com.tencent.tsf.femas.common.entity.Service;

public class TsfAuthHandler {

	/**
	 * The service's authorization rule, from KV "auth/&lt;namespace&gt;/&lt;service&gt;/data" (an
	 * AuthRule as JSON), kept up to date in AuthorizationManager.
	 */
	public static void subscribeAuthConfig(Service service) {
		String key = TsfGovernanceConfig.key("auth", service.getNamespace(), service.getName());
		TsfGovernanceConfig.subscribe(key, values -> AuthorizationManager.refreshAuthRule(service,
				values.containsKey(key) ? TsfGovernanceConfig.parse(values.get(key), AuthRule.class) : null));
	}
}
