/*
 * Follows one Consul KV entry holding multi-cloud unit information and keeps the parsed model in
 * the shared unit context map under TSF_MULTI_CLOUD_UNIT_INFO. Nothing is fetched until
 * setUnitInfoIdAndTsfId has supplied a non-blank unit info id and TSF id. The scheduled sync then
 * runs a blocking Consul query from the last seen index and skips unchanged answers. It drops the
 * map entry when the key holds no value, and otherwise hands the value to
 * refreshMultiCloudUnitInfoWithResponse, which turns YAML into the model and stores or removes it.
 */
package com.tencent.tsf.unit.sync;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;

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
import org.springframework.tsf.core.gateway.model.TsfMultiCloudUnitInfo;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * @description kv方式 多云单元信息加载器
 **/
@Component
@Configuration
@EnableTsfScheduling
@ConditionalOnConsulEnabled
@ConditionalOnProperty(value = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
public class TsfMultiCloudUnitInfoKVLoaderManager {

    private static final Logger LOG = LoggerFactory.getLogger(TsfMultiCloudUnitInfoKVLoaderManager.class);
    /**
     * Written by setUnitInfoIdAndTsfId on the caller's thread and read by the scheduled sync;
     * volatile makes the latest values visible there. Both start null, which keeps the sync idle.
     */
    private volatile String unitInfoId;
    private volatile String tsfId;

    /**
     * Last Consul index seen per key, static so all instances share it. A new key starts at -1, so
     * the first answer that carries an index counts as a change.
     */
    private static Map<String, Long> multiCloudUnitInfoIndexMap = new ConcurrentHashMap<>();

    @Autowired
    private TsfConsulClient client;

    /**
     * Wait time for each blocking Consul query, so one sync call may hold this long before Consul
     * answers.
     */
    private Integer watchTime = 55;

    private String getMultiCloudUnitInfoKey(String unitInfoId) {
        return String.format("unit/multiCloudUnitInfo/%s/data", unitInfoId);
    }

    @TsfScheduled(fixedDelay = 1000)
    public void syncMultiCloudUnitInfoFromConsul() {
        // Read once so the key, the query and the log lines agree even if a new id is set
        // meanwhile.
        String unitInfoId = this.unitInfoId;
        if (StringUtils.isBlank(unitInfoId) || StringUtils.isBlank(tsfId)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF MultiCloud Unit Info] syncMultiCloudUnitInfoFromConsul required param is null, unitInfoId:{}, tsfId:{}",
                        unitInfoId, tsfId);
            }
            return;
        }
        String multiCloudUnitInfoKey = getMultiCloudUnitInfoKey(unitInfoId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF MultiCloud Unit Info] syncMultiCloudUnitInfoFromConsul kv namespace, getKey: {}",
                    multiCloudUnitInfoKey);
        }
        multiCloudUnitInfoIndexMap.putIfAbsent(multiCloudUnitInfoKey, -1L);
        Long multiCloudUnitInfoIndex = multiCloudUnitInfoIndexMap.get(multiCloudUnitInfoKey);
        Response<GetValue> response = client.consulClient().getKVValue(
                multiCloudUnitInfoKey, TsfContext.getToken(),
                new QueryParams(watchTime, multiCloudUnitInfoIndex));
        if (LOG.isDebugEnabled()){
            LOG.debug("[TSF MultiCloud Unit Info] syncMultiCloudUnitInfoFromConsul kv namespace, response: {}",
                    response);
        }
        // 异常consul处理
        if (Objects.isNull(response.getConsulIndex())) {
            LOG.warn("[TSF MultiCloud Unit Info] Consul data is abnormal. {}", response);
            return;
        }
        // Equal indexes mean the blocking query ended without a change, so nothing is touched.
        if (multiCloudUnitInfoIndex.equals(response.getConsulIndex())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF MultiCloud Unit Info] syncMultiCloudUnitInfoFromConsul data is not changed");
            }
            return;
        }
        // The index is stored before parsing, so a value that fails to parse is not read again
        // until Consul reports a newer index.
        multiCloudUnitInfoIndexMap.put(multiCloudUnitInfoKey, response.getConsulIndex());
        if (null == response.getValue()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF MultiCloud Unit Info] syncMultiCloudUnitInfoFromConsul data is reset, unitInfoId:{}",
                        unitInfoId);
            }
            TsfUnitCoreUtil.getUnitContextMap().remove(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO);
            return;
        }
        refreshMultiCloudUnitInfoWithResponse(response, unitInfoId);
    }

    private void refreshMultiCloudUnitInfoWithResponse(Response<GetValue> response, String unitInfoId) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF MultiCloud Unit Info] refreshMultiCloudUnitInfoWithResponse: {}",
                        response.getValue().getDecodedValue());
            }
            // SafeConstructor yields only plain maps, lists and scalars; Jackson writes them as
            // JSON and reads that into the model, ignoring fields the model lacks.
            Yaml yaml = new Yaml(new SafeConstructor());
            ObjectMapper mapper = new ObjectMapper();
            // 防止读取部分字段取不到异常
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            String reponseJsonString = mapper.writeValueAsString(yaml.load(
                    response.getValue().getDecodedValue()));
            TsfMultiCloudUnitInfo multiCloudUnitInfo =
                    mapper.readValue(reponseJsonString, new TypeReference<TsfMultiCloudUnitInfo>() {
            });

            // An empty document loads as null, becomes the JSON text null and reads back as a null
            // model, ending here; a model with no gateway configs also clears the entry.
            if (multiCloudUnitInfo == null || CollectionUtils.isEmpty(multiCloudUnitInfo.getUnitGatewayConfigs())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[TSF MultiCloud Unit Info] removeMultiCloudUnitInfo unitInfoId:{}", unitInfoId);
                }
                TsfUnitCoreUtil.getUnitContextMap().remove(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO);
                return;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF MultiCloud Unit Info] putMultiCloudUnitInfo unitInfoId:{}, multiCloudUnitInfo:{}",
                        unitInfoId, multiCloudUnitInfo);
            }
            TsfUnitCoreUtil.getUnitContextMap().put(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO, multiCloudUnitInfo);
        } catch (Exception ex) {
            LOG.error("[TSF MultiCloud Unit Info] refreshMultiCloudUnitInfoWithResponse error,", ex);
        }

    }

    /**
     * The unit info loader passes the first unit info's id and TSF id here, or two nulls when its
     * list is emptied, after which each sync stops at the blank check.
     */
    public void setUnitInfoIdAndTsfId(String unitInfoId, String tsfId) {
        this.unitInfoId = unitInfoId;
        this.tsfId = tsfId;
    }
}
