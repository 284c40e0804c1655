package com.tencent.tsf.atom.adaptor.tsf.governance;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.gson.Gson;
import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Governance rules kept as JSON in the Consul KV store of the registry settings. A subscription
 * reads the values under a key prefix at once, and again after every change (blocking queries,
 * on a daemon thread); a prefix is subscribed once.
 */
public class TsfGovernanceConfig {

	private static final Logger logger = LoggerFactory.getLogger(TsfGovernanceConfig.class);
	private static final long WAIT_SECONDS = 55;
	private static final long ERROR_DELAY_MILLIS = 1000;
	private static final Gson GSON = new Gson();
	private static final Set<String> SUBSCRIBED = ConcurrentHashMap.newKeySet();

	/**
	 * The KV key of one service's rules of a kind, e.g. "ratelimit/ns-1/order/data".
	 */
	public static String key(String kind, String namespaceId, String serviceName) {
		return kind + "/" + namespaceId + "/" + serviceName + "/data";
	}

	public static <T> T parse(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	/**
	 * Passes the values under the prefix (key to value; empty when there are none) to the consumer
	 * now and after each change.
	 */
	public static void subscribe(String prefix, Consumer<Map<String, String>> onChange) {
		if (!SUBSCRIBED.add(prefix)) {
			return;
		}
		TsfContext.init();
		ConsulClient consulClient = new TsfConsulClient(TsfContext.CONSUL_CONFIG_MAP.getOrDefault("registryHost", "localhost"),
				Integer.parseInt(TsfContext.CONSUL_CONFIG_MAP.getOrDefault("registryPort", "8500"))).consulClient();
		String token = TsfContext.CONSUL_CONFIG_MAP.get("consulAccessToken");
		long index = 0;
		try {
			index = read(consulClient, token, prefix, 0, onChange);
		} catch (RuntimeException e) {
			logger.warn("[TSF governance] read of {} failed: {}", prefix, e.getMessage());
		}
		long firstIndex = index;
		Thread watcher = new Thread(() -> watch(consulClient, token, prefix, firstIndex, onChange), "tsf-governance-" + prefix);
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void watch(ConsulClient consulClient, String token, String prefix, long index,
			Consumer<Map<String, String>> onChange) {
		while (true) {
			try {
				index = read(consulClient, token, prefix, index, onChange);
			} catch (RuntimeException e) {
				logger.warn("[TSF governance] watch of {} failed: {}", prefix, e.getMessage());
				try {
					Thread.sleep(ERROR_DELAY_MILLIS);
				} catch (InterruptedException interrupted) {
					return;
				}
			}
		}
	}

	/**
	 * Waits for a change past the index (none when it is 0), hands the values over when the index
	 * moved and returns the new index.
	 */
	private static long read(ConsulClient consulClient, String token, String prefix, long index,
			Consumer<Map<String, String>> onChange) {
		QueryParams queryParams = index == 0 ? QueryParams.DEFAULT : new QueryParams(WAIT_SECONDS, index);
		Response<List<GetValue>> response = consulClient.getKVValues(prefix, token, queryParams);
		long newIndex = response.getConsulIndex() == null ? index : response.getConsulIndex();
		if (newIndex != index) {
			Map<String, String> values = new LinkedHashMap<>();
			if (response.getValue() != null) {
				for (GetValue value : response.getValue()) {
					values.put(value.getKey(), value.getDecodedValue());
				}
			}
			onChange.accept(values);
		}
		return newIndex;
	}
}
