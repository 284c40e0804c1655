/*
 * Polls Consul KV under `warmup/<namespace>/` and pushes the parsed `WarmupSetting` values into
 * `WarmupSettingManager`, which the load balancer and ready handler read. The constructor
 * schedules `execute` on its own single thread. Each run is a Consul blocking query keyed by the
 * last index seen, so the shared map changes only when the KV data changes. An empty result clears
 * every rule, and any other result is parsed from YAML and merged in.
 */
package com.tencent.tsf.warmup.service;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.warmup.WarmupSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Loads warmup settings from consul KV.
 */
public class WarmupSettingLoaderService {

    private static final Logger logger = LoggerFactory.getLogger(WarmupSettingLoaderService.class);

    private TsfConsulClient client;

    // namespaceId
    @Value("${tsf_namespace_id:}")
    private String namespaceId;

    @Value("${tsf_token:}")
    private String token;

    /**
     * Starting at -1 means the first query does not match any real index, so it returns at once.
     */
    private Long routeRuleIndex = -1L;

    private final boolean fetchGlobal;


    /**
     * The wait time in seconds for the Consul blocking query.
     */
    private Integer watchTime = 55;

    /**
     * Instantiates a new warmup setting loader.
     *
     * @param fetchGlobal fetchGlobal
     * @param client client
     */
    public WarmupSettingLoaderService(boolean fetchGlobal, final TsfConsulClient client) {
        this.fetchGlobal = fetchGlobal;
        this.client = client;
        // A fixed delay means runs never overlap. Each run can block for up to the wait time, and
        // the next one starts 5 s after it returns. The first run comes after 1 s.
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(this::execute, 1000,5 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Execute.
     */
    public void execute() {
        try {
            String warmupRuleKey = String.format("warmup/%s/", namespaceId);
            if (logger.isTraceEnabled()) {
                logger.trace("tsf warmup rule, consul kv namespace, getKey: {}", warmupRuleKey);
            }
            Response<List<GetValue>> response = client.consulClient().getKVValues(warmupRuleKey, token,
                    new QueryParams(watchTime, routeRuleIndex));
            if (logger.isTraceEnabled()) {
                logger.trace("tsf warmup rule, consul kv namespace, response: {}", response);
            }
            // An unchanged index means the KV data has not changed since the last run, so the map
            // is left alone.
            if (response.getConsulIndex() == null || routeRuleIndex.equals(response.getConsulIndex())) {
                return;
            }
            // 赋值消费的版本信息，用于长轮询
            routeRuleIndex = response.getConsulIndex();
            List<GetValue> value = response.getValue();
            if (CollectionUtils.isEmpty(value)) {
                WarmupSettingManager.removeAllWarmupRule();
            } else {
                List<GetValue> getValues = response.getValue();
                Map<String, WarmupSetting> stringWarmupSettingMap = parseResponse(getValues);
                WarmupSettingManager.refreshMap(stringWarmupSettingMap);
            }
        } catch (Throwable e) {
            // 不因为出现异常整体停止读取
            logger.warn("get warmup setting fail, skip error", e);
        }
    }

    private Map<String, WarmupSetting> parseResponse(final List<GetValue> valueList) {
        Yaml yaml = new Yaml(new SafeConstructor());
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Map<String, WarmupSetting> warmupSettingMap = new HashMap<>();
        valueList.forEach(value -> {
            try {
                // A key such as `warmup/ns-a/group-b/data` splits into 4 parts and is stored as
                // `ns-a_group-b`. Keys with 3 or fewer parts are skipped.
                String[] split = value.getKey().split("/");
                if (split.length > 3) {
                    Object loaded = yaml.load(value.getDecodedValue());
                    WarmupSetting ws = mapper.convertValue(loaded, WarmupSetting.class);
                    if (ws == null) {
                        return;
                    }
                    warmupSettingMap.put(WarmupSettingManager.getKey(split[1], split[2]), ws);
                    // Each namespace other than this one is recorded as the global namespace, so
                    // the last one seen wins.
                    if (!namespaceId.equals(split[1])) {
                        WarmupSettingManager.recordGlobalNamespace(split[1]);
                    }
                }
            } catch (Exception ex) {
                logger.error("tsf warmup rule load error, ex", ex);
            }
        });
        return warmupSettingMap;
    }
}
