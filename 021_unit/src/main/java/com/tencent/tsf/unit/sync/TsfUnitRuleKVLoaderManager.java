/*
 * Polls Consul KV once per second for the rule document of the unit info id currently set on this
 * bean, and mirrors it into TsfUnitManager. Each request is a blocking query that sends the last
 * Consul index seen for that key, so a changed index signals new data. A changed value is parsed
 * from YAML into a TsfUnitRuleInfo list and stored. A deleted value or an empty list removes the
 * stored rules. Nothing is polled until setUnitInfoId supplies a non-blank id, and every failure
 * is logged so the next scheduled run retries.
 */
package com.tencent.tsf.unit.sync;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.unit.model.TsfUnitRuleInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 *  用于同步单元化规则配置信息
 */
@Component
@Configuration
@EnableTsfScheduling
@ConditionalOnConsulEnabled
@ConditionalOnProperty(name = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
public class TsfUnitRuleKVLoaderManager {
	private static final Logger LOG = LoggerFactory.getLogger(TsfUnitRuleKVLoaderManager.class);

	/**
	 * Last Consul index seen per KV key, shared across instances. -1 is the starting value, so the
	 * first query's returned index differs and the data gets loaded.
	 */
	private static Map<String, Long> unitRuleIndexMap = new ConcurrentHashMap<>();
	/**
	 * Volatile so the scheduler thread sees an id set from another thread.
	 */
	private volatile String unitInfoId;
	@Autowired
	private TsfConsulClient client;
	/**
	 * Wait time for the blocking query, in seconds.
	 */
	private Integer watchTime = 55; //Consul watch超时时间


	private String getUnitRuleKey(String unitInfoId) {
		// E.g. id "u-1" maps to key "unit/unitRule/u-1/data".
		return String.format("unit/unitRule/%s/data", unitInfoId);
	}

	@TsfScheduled(fixedDelay = 1000)
	public void syncUnitRuleFromConsul() {
		// Copied to a local so one run uses a single id even if setUnitInfoId changes it mid-run.
		String unitInfoId = this.unitInfoId;
		try {
			if (StringUtils.isBlank(unitInfoId)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul unitInfoId is null");
				}
				return;
			}
			String unitRuleKey = this.getUnitRuleKey(unitInfoId);
			if (LOG.isDebugEnabled()) {
				LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul kv namespace, getKey: {}", unitRuleKey);
			}
			unitRuleIndexMap.putIfAbsent(unitRuleKey, -1L);
			Long unitRuleIndex = unitRuleIndexMap.get(unitRuleKey);
			// Covers the entry vanishing between putIfAbsent and get; it reseeds the index at -1.
			if (unitRuleIndex == null) {
				unitRuleIndex = -1L;
				unitRuleIndexMap.put(unitRuleKey, unitRuleIndex);
				LOG.info("[TSF Unit Rule] tsf unit rule reset key:{}, index: {}", unitRuleKey, unitRuleIndex);
			}
			// Consul holds the request until the key's index moves past unitRuleIndex or watchTime
			// elapses. The ACL token comes from TsfContext.
			Response<GetValue> response = client.consulClient().getKVValue(unitRuleKey, TsfContext.getToken(), new QueryParams(watchTime, unitRuleIndex));
			if (LOG.isDebugEnabled()) {
				LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul kv namespace, response: {}", response);
			}

			if (Objects.nonNull(response.getConsulIndex())) {
				// An equal index means the wait expired with no change.
				if (Objects.equals(unitRuleIndex, response.getConsulIndex())) {
					// 1.状态未发生变更，无需更新数据
					LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul data is not changed, unitRuleIndex:{}, responseConsulIndex:{}", unitRuleIndex, response.getConsulIndex());
					return;
				} else {
					// 状态发生变更，更新状态
					unitRuleIndexMap.put(unitRuleKey, response.getConsulIndex());

					// A null value means the key is absent, so the cached rules are dropped. The
					// index was already saved, so this happens once per change.
					if (null == response.getValue()) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul data is reset");
						}
						TsfUnitManager.removeUnitRuleInfo(unitInfoId);
						return;
					}

					// 从返回结果中获取解析并更新数据
					refreshUnitRuleWithResponse(response, unitInfoId);
				}
			} else {
				// Without an index, neither the stored index nor the rules are touched; the next
				// run retries.
				LOG.warn("[TSF Unit Rule] Consul data is abnormal. {}", response);
			}
		} catch (Exception e) {
			LOG.error("error in syncUnitRuleFromConsul", e);
		}
	}


	/**
	 * 从consul返回结果中，联动刷新数据(分类存储数据)
	 */
	private void refreshUnitRuleWithResponse(Response<GetValue> response, String unitInfoId) {
		try {
			if (LOG.isInfoEnabled()) {
				LOG.info("[TSF Unit Rule] refreshUnitRuleWithResponse: {}", response.getValue().getDecodedValue());
			}

			// YAML is loaded into plain maps and lists with SafeConstructor, then re-serialized as
			// JSON so Jackson can bind it to TsfUnitRuleInfo while ignoring unknown fields. JSON
			// content also parses, since it is valid YAML.
			Yaml yaml = new Yaml(new SafeConstructor());
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			String reponseJsonString = mapper.writeValueAsString(yaml.load(response.getValue().getDecodedValue()));

			List<TsfUnitRuleInfo> unitRuleList = mapper.readValue(reponseJsonString, new TypeReference<List<TsfUnitRuleInfo>>() {});
			// An empty document or an empty list clears the rules instead of storing an empty
			// list.
			if (unitRuleList == null || CollectionUtils.isEmpty(unitRuleList)) {
				TsfUnitManager.removeUnitRuleInfo(unitInfoId);
				return;
			}

			TsfUnitManager.refreshUnitRuleInfo(unitInfoId, unitRuleList);

		} catch (Exception ex) {
			// On a parse error the previous rules stay in place. The caller has already advanced
			// the index, so the same bad value is not parsed again until the key changes.
			LOG.error("[TSF Unit Rule] refreshUnitRuleWithResponse error,", ex);
		}
	}

	public String getUnitInfoId() {
		return unitInfoId;
	}

	/**
	 * A new id switches which key the next run polls. The old key's index stays in
	 * unitRuleIndexMap.
	 */
	public void setUnitInfoId(String unitInfoId) {
		this.unitInfoId = unitInfoId;
	}

}
