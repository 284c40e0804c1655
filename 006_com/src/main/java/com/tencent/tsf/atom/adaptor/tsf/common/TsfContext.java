package com.tencent.tsf.atom.adaptor.tsf.common;

import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.common.context.RpcInfo;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.util.TsfTagUtils;

import java.util.Map;

import org.springframework.tsf.core.entity.Tag;

/**
 * Delegates to TsfTagUtils, which applies the given control flags to every tag it puts. The other
 * members are static fronts over the one context store, TsfAdaptorContext.
 */
public class TsfContext {

	/**
	 * The registry settings (registryHost, registryPort, consulAccessToken) that init() reads.
	 */
	public static final Map<String, String> CONSUL_CONFIG_MAP = TsfAdaptorContext.REGISTRY_CONFIG_MAP;

	public static void putTags(Map<String, String> tags, Tag.ControlFlag... controlFlags) {
		TsfTagUtils.putTags(tags, controlFlags);
	}

	public static void putTag(String key, String value, Tag.ControlFlag... controlFlags) {
		TsfTagUtils.putTag(key, value, controlFlags);
	}

	/**
	 * Reads the TSF settings of this process (namespace, instance, token, registry ...), once.
	 */
	public static void init() {
		TsfAdaptorContext.initConfig();
	}

	public static void init(String serviceName, int port) {
		context().init(serviceName, port);
	}

	/**
	 * The name of a process that only calls (a Dubbo application): its service name while no
	 * service of its own has given one.
	 */
	public static void setClientName(String clientName) {
		if (TsfAdaptorContext.getSystemTag("service.name") == null) {
			TsfAdaptorContext.putSystemTag("service.name", clientName);
		}
	}

	public static String getSystemTag(String key) {
		return TsfAdaptorContext.getSystemTag(key);
	}

	public static void putLocalIp(String localIp) {
		TsfAdaptorContext.putLocalIp(localIp);
	}

	public static RpcInfo getRpcInfo() {
		return TsfAdaptorContext.getRpcInfo();
	}

	public static String getServiceName() {
		return TsfAdaptorContext.getServiceName();
	}

	public static void putCurrentServiceName(String serviceName) {
		context().putCurrentServiceName(serviceName);
	}

	public static String getSourceServiceName() {
		return context().getSourceServiceName();
	}

	public static String getToken() {
		return context().getToken();
	}

	private static TsfAdaptorContext context() {
		return (TsfAdaptorContext) ContextFactory.getContextInstance();
	}
}
