/*
 * Watches one service's healthy instances in Consul with repeated long-poll requests and publishes
 * what changed between polls. Each run sends one blocking query and parses the JSON into
 * HealthService objects. The first successful run publishes the full list as an init event. Later
 * runs compare instance ids with the previous list, found in `last`, and publish only when
 * something was added or removed. `index` and `last` carry state from one run to the next, so one
 * instance must not run on two threads at once.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfDiscoveryProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.IPAddressUtil;
import org.springframework.util.StringUtils;

public class ConsulServiceListenerTask implements Runnable {
	/**
	 * Wait time in seconds that Consul may hold a blocking query before answering with an
	 * unchanged result.
	 */
	private static final int DEFAULT_WATCH_TIMEOUT = 55; // 55s

	private String serviceName;
	private boolean global;
	private String localInstanceId;
	/**
	 * Unfiltered instance list from the previous successful poll; null until the first one, which
	 * selects the init branch below.
	 */
	private List<HealthService> last = null;
	/**
	 * Consul index from the last response, sent back so the server holds the next request until
	 * the result changes or the wait expires; -1 until a response is stored.
	 */
	private long index = -1;
	private TsfConsulClient tsfConsulClient;
	private TsfDiscoveryProperties tsfDiscoveryProperties;

	public ConsulServiceListenerTask(String serviceName, boolean global, String localInstanceId, TsfConsulClient tsfConsulClient, TsfDiscoveryProperties tsfDiscoveryProperties) {
		this.serviceName = serviceName;
		this.global = global;
		this.localInstanceId = localInstanceId;
		this.tsfConsulClient = tsfConsulClient;
		this.tsfDiscoveryProperties = tsfDiscoveryProperties;
	}

	@Override
	public void run() {
		// With either dependency missing, every scheduled run returns here without polling.
		if (tsfConsulClient == null || tsfDiscoveryProperties == null) {
			logger.warn("tsfConsulClient or tsfDiscoveryProperties is null");
			return;
		}

		try {
			String token = tsfDiscoveryProperties.getAclToken();
			SingleUrlParameters tokenParameters = null;
			if (token != null) {
				tokenParameters = new SingleUrlParameters("token", token);
			}
			// 日志中不输出 token 明文
			String maskedToken = token != null ? "******" : null;
			// "passing" limits the result to instances whose health checks pass.
			SingleUrlParameters passingParameters = new SingleUrlParameters("passing");
			SingleUrlParameters nsTypeParameters = null;
			if (global) {
				nsTypeParameters = new SingleUrlParameters("nsType", "GLOBAL");
			} else {
				nsTypeParameters = new SingleUrlParameters("nsType", "DEF");
			}
			SingleUrlParameters ipv6Parameters = null;
			if (IPAddressUtil.preferIpv6()) {
				ipv6Parameters = new SingleUrlParameters("preferIPv6", "true");
			}

			QueryParams queryParams = new QueryParams(DEFAULT_WATCH_TIMEOUT, index);
			logger.debug("request, serviceName:{}, token:{}, nsType:{}, queryParams:{} ",
					serviceName, maskedToken, nsTypeParameters.toUrlParameters(), queryParams.toUrlParameters());
			RawResponse rawResponse = tsfConsulClient.consulRawClient().makeGetRequest(
					"/v1/health/service/" + serviceName,
					passingParameters,
					tokenParameters,
					nsTypeParameters,
					ipv6Parameters,
					queryParams);

			List<HealthService> currentServices = GsonFactory.getGson().fromJson(rawResponse.getContent(), new TypeToken<List<HealthService>>() {
			}.getType());

			// On this early return neither `index` nor `last` changes, so the next run repeats the
			// same query.
			if (rawResponse == null || rawResponse.getConsulIndex() == null || currentServices == null) {
				logger.warn("raw response is error, request, serviceName:{}, token:{}, nsType:{}, queryParams:{} ",
						serviceName, maskedToken, nsTypeParameters.toUrlParameters(), queryParams.toUrlParameters());
				return;
			} else {
				logger.debug("raw response index:{}, content:{}, ", rawResponse.getConsulIndex(), rawResponse.getContent());
			}

			index = rawResponse.getConsulIndex();

			// First notification: it publishes the whole filtered list as both current and added,
			// with nothing deleted and init set to true.
			if (last == null && currentServices != null) {
				List<HealthService> tempCurrentServices = currentServices;
				if (!StringUtils.isEmpty(localInstanceId)) {
					tempCurrentServices = new ArrayList<HealthService>();
					for (HealthService healthService : currentServices) {
						if (!localInstanceId.equals(healthService.getService().getId())) {
							tempCurrentServices.add(healthService);
						}
					}
				}
				//通过 Gson 序列化再反序列化，复制一份列表
				tempCurrentServices = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(tempCurrentServices), new TypeToken<List<HealthService>>() {
				}.getType());
				ConsulServiceRefreshPublisher.publishConsulConfigRefreshEvent(this, serviceName, global, tempCurrentServices, tempCurrentServices, new ArrayList<HealthService>(), true);
			} else if (last != null && currentServices != null && (last.size() != 0 || currentServices.size() != 0)) {
				List<HealthService> addList = new ArrayList<HealthService>();
				List<HealthService> deleteList = new ArrayList<HealthService>();

				// Entries with a null service or an empty id are left out of these maps, so they
				// never count as present when the other list is checked.
				Map<String, HealthService> lastServiesMap = new HashMap<String, HealthService>();
				Map<String, HealthService> currentServiesMap = new HashMap<String, HealthService>();
				for (HealthService healthService : last) {
					if (healthService != null && healthService.getService() != null) {
						String tempServiecId = healthService.getService().getId();
						if (!StringUtils.isEmpty(tempServiecId)) {
							lastServiesMap.put(tempServiecId, healthService);
						}
					}
				}

				for (HealthService healthService : currentServices) {
					if (healthService != null && healthService.getService() != null) {
						String tempServiecId = healthService.getService().getId();
						if (!StringUtils.isEmpty(tempServiecId)) {
							currentServiesMap.put(tempServiecId, healthService);
						}
					}
				}

				// Diff by instance id. Example: last holds ids a and b, and current holds b and c.
				// Added is [c] and deleted is [a].
				for (HealthService healthService : currentServices) {
					if (healthService != null && healthService.getService() != null) {
						String tempServiecId = healthService.getService().getId();
						if (!lastServiesMap.containsKey(tempServiecId)) {
							addList.add(healthService);
						}
					}
				}
				for (HealthService healthService : last) {
					if (healthService != null && healthService.getService() != null) {
						String tempServiecId = healthService.getService().getId();
						if (!currentServiesMap.containsKey(tempServiecId)) {
							deleteList.add(healthService);
						}
					}
				}

				//如果有自身，进行过滤
				List<HealthService> tempCurrentServices = currentServices;
				List<HealthService> tempDeleteServices = deleteList;
				// The current, added and deleted lists all drop the local instance.
				if (!StringUtils.isEmpty(localInstanceId)) {
					tempCurrentServices = new ArrayList<HealthService>();
					for (HealthService healthService : currentServices) {
						if (!localInstanceId.equals(healthService.getService().getId())) {
							tempCurrentServices.add(healthService);
						}
					}

					tempDeleteServices = new ArrayList<HealthService>();
					for (HealthService healthService : deleteList) {
						if (!localInstanceId.equals(healthService.getService().getId())) {
							tempDeleteServices.add(healthService);
						}
					}

					List<HealthService> tempAddServices = new ArrayList<HealthService>();
					for (HealthService healthService : addList) {
						if (!localInstanceId.equals(healthService.getService().getId())) {
							tempAddServices.add(healthService);
						}
					}
					addList = tempAddServices;
				}


				// Changes made only to the local instance, or only to instance details with
				// unchanged ids, publish nothing. The Gson round trip gives the event new objects
				// that share nothing with `last`.
				if (addList.size() > 0 || tempDeleteServices.size() > 0) {
					tempCurrentServices = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(tempCurrentServices), new TypeToken<List<HealthService>>() {
					}.getType());
					addList = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(addList), new TypeToken<List<HealthService>>() {
					}.getType());
					tempDeleteServices = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(tempDeleteServices), new TypeToken<List<HealthService>>() {
					}.getType());
					ConsulServiceRefreshPublisher.publishConsulConfigRefreshEvent(this, serviceName, global, tempCurrentServices, addList, tempDeleteServices, false);
				}
			}

			// Stores the unfiltered list, so the next diff still sees the local instance and
			// filters it again only on output.
			last = currentServices;

		} catch (Exception e) {
			logger.error("error in ConsulServiceListenerTask:{}", e.getMessage());
			try {
				Thread.sleep(tsfDiscoveryProperties.getCallbackErrorDelay());
			} catch (InterruptedException exception) {
				logger.error("error in ConsulServiceListenerTask sleep :{}", exception.getMessage());
				// Restores the interrupt flag, which is set when the scheduled future is cancelled
				// with interruption.
				Thread.currentThread().interrupt();
			}

		}


	}

	private static Logger logger = LoggerFactory.getLogger(ConsulServiceListenerTask.class);
}
