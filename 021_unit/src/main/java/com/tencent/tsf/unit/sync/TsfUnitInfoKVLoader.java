/*
 * Keeps this application's unit information in step with Consul KV and passes its ids on to the
 * rule and multi-cloud loaders. Two scheduled syncs share one pattern, but only one acts per
 * process: ordinary applications watch the namespace key, and gateway applications watch the
 * namespace-plus-service key, each with its own static index map. On a new index, a missing value
 * removes cached unit info. Otherwise refreshUnitInfoWithResponse parses the YAML list, refreshes
 * TsfUnitManager, forwards the first entry's id and TSF id to the other two loaders, and records
 * the self TSF id and self unit id in the unit context map.
 */
package com.tencent.tsf.unit.sync;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.unit.model.TsfUnitInfo;
import com.tencent.tsf.unit.model.TsfUnitNamespaceInfo;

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
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * @description kv方式 单元信息加载器
 **/
@Component
@Configuration
@EnableTsfScheduling
@ConditionalOnConsulEnabled
@ConditionalOnProperty(value = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
public class TsfUnitInfoKVLoader {

    private static final Logger LOG = LoggerFactory.getLogger(TsfUnitInfoKVLoader.class);

    /**
     * Last Consul index per namespace-level key; static and shared by all instances, starting at
     * -1.
     */
    private static Map<String, Long> unitInfoIndexMap = new ConcurrentHashMap<>();

    /**
     * Same role for namespace-plus-service keys, kept apart so the two watches never mix indexes.
     */
    private static Map<String, Long> unitInfoServiceIndexMap = new ConcurrentHashMap<>();

    @Autowired
    private TsfConsulClient client;

    @Autowired
    private TsfUnitRuleKVLoaderManager tsfUnitRuleKVLoaderManager;

    @Autowired
    private TsfMultiCloudUnitInfoKVLoaderManager tsfMultiCloudUnitInfoKVLoaderManager;

    /**
     * Wait time for each blocking Consul query.
     */
    private Integer watchTime = 55;


    private String getUnitInfoKey() {
        // For namespace ns1 this gives unit/unitInfo/ns1/data.
        return String.format("unit/unitInfo/%s/data", TsfContext.getNamespaceId());
    }

    private String getUnitInfoServiceKey() {
        // For namespace ns1 and service svc this gives unit/unitInfo/ns1/svc/data.
        return String.format("unit/unitInfo/%s/%s/data", TsfContext.getNamespaceId(), TsfContext.getServiceName());
    }

    @TsfScheduled(fixedDelay = 1L * 1000)
    public void syncUnitInfoFromConsul(){
        try {
            // 非网关模式下获取namespace级别unitInfo
            if (GatewayModeHolder.isGatewayApplication()) {
                return;
            }

            String unitInfoKey = getUnitInfoKey();

            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul kv namespace, getKey: {}", unitInfoKey);
            }
            // A key seen for the first time starts at -1, so the first answer counts as a change.
            unitInfoIndexMap.putIfAbsent(unitInfoKey, -1L);
            Long unitInfoIndex = unitInfoIndexMap.get(unitInfoKey);
            // The entry is only absent here if it went missing between the two map calls; the
            // watch then restarts from -1 and says so at info level.
            if (unitInfoIndex == null) {
                unitInfoIndex = -1L;
                unitInfoIndexMap.put(unitInfoKey, unitInfoIndex);
                LOG.info("[TSF Unit Info] tsf unit info reset key:{}, index: {}", unitInfoKey, unitInfoIndex);
            }
            Response<GetValue> response = client.consulClient().getKVValue(
                    unitInfoKey, TsfContext.getToken(),
                    new QueryParams(watchTime, unitInfoIndex));

            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul kv namespace, response: {}",
                        response);
            }

            // 异常consul处理
            if (Objects.isNull(response.getConsulIndex())) {
                LOG.warn("[TSF Unit Info] Consul data is abnormal. {}", response);
                return;
            }

            // 如果返回index没变，则说明规则没变
            if (Objects.equals(unitInfoIndex, response.getConsulIndex())) {
                LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul data is not changed");
                return;
            }

            // The index is stored before parsing, so a value that fails to parse is not fetched
            // again until its index moves.
            unitInfoIndexMap.put(unitInfoKey, response.getConsulIndex());
            if (null == response.getValue()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul data is reset");
                }
                // A null value with a new index means the key was deleted, so the namespace-level
                // cache is cleared; unlike an empty list, this leaves the ids held by the other
                // two loaders as they are.
                TsfUnitManager.removeUnitInfo(
                        TsfContext.getNamespaceId());
                return;
            }
            refreshUnitInfoWithResponse(response, false);
        } catch (Exception e) {
            // Any failure, including a Consul error, lands here; the scheduled thread then sleeps,
            // by default 60000 ms, so an unreachable Consul is not polled and logged every second.
            LOG.error("error in syncUnitInfoFromConsul", e);
            try {
                // consul异常后休眠一分钟，防止出现大量日志和高频访问consul
                String value = System.getProperty("consulErrorSleep", "60000");
                // The consulErrorSleep system property sets the pause in milliseconds; a value
                // that is not a number throws before sleeping, is caught below, and the pause is
                // skipped.
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                LOG.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }


    /**
     * Mirror of syncUnitInfoFromConsul for gateway applications, differing only in key, index map
     * and the two-argument remove.
     */
    @TsfScheduled(fixedDelay = 1L * 1000)
    public void syncUnitInfoServiceFromConsul(){

        try {
            // 仅网关模式下获取namespace + service级别的unitInfo
            if (!GatewayModeHolder.isGatewayApplication()) {
                return;
            }

            String unitInfoServiceKey = getUnitInfoServiceKey();

            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul kv namespace, getKey: {}",
                        unitInfoServiceKey);
            }
            unitInfoServiceIndexMap.putIfAbsent(unitInfoServiceKey, -1L);
            Long unitInfoIndex = unitInfoServiceIndexMap.get(unitInfoServiceKey);
            Response<GetValue> response = client.consulClient().getKVValue(
                    unitInfoServiceKey, TsfContext.getToken(),
                    new QueryParams(watchTime, unitInfoIndex));
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul kv namespace, response: {}",
                        response);
            }
            // 异常consul处理
            if (Objects.isNull(response.getConsulIndex())) {
                LOG.warn("[TSF Unit Info] Consul data is abnormal. {}", response);
                return;
            }
            if (unitInfoIndex.equals(response.getConsulIndex())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul data is not changed");
                }
                return;
            }
            unitInfoServiceIndexMap.put(unitInfoServiceKey, response.getConsulIndex());
            if (null == response.getValue()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul data is reset");
                }
                // Removes only the cache for this namespace and service; the ids in the other
                // loaders stay set.
                TsfUnitManager.removeUnitInfo(
                        TsfContext.getNamespaceId(), TsfContext.getServiceName());
                return;
            }
            refreshUnitInfoWithResponse(response, true);
        } catch (Exception e) {
            LOG.error("error in syncUnitInfoServiceFromConsul", e);
            try {
                // consul异常后休眠一分钟，防止出现大量日志和高频访问consul
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                LOG.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }

    /**
     * 根据consul返回的数据刷新单元信息
     */
    private void refreshUnitInfoWithResponse(Response<GetValue> response, boolean isUnitServiceKey) {
        // isUnitServiceKey picks the cache level: true writes under namespace and service, false
        // under namespace alone.
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("[TSF Unit Info] refreshUnitInfoWithResponse: {}",
                        response.getValue().getDecodedValue());
            }
            Yaml yaml = new Yaml(new SafeConstructor());
            ObjectMapper mapper = new ObjectMapper();
            // 防止读取部分字段取不到异常
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            String reponseJsonString =  mapper.writeValueAsString(yaml.load(
                    response.getValue().getDecodedValue()));
            List<TsfUnitInfo> unitInfoList =
                    mapper.readValue(reponseJsonString, new TypeReference<List<TsfUnitInfo>>() {
                    });

            // 清空
            if (unitInfoList == null || CollectionUtils.isEmpty(unitInfoList)) {

                // A null or empty list (an empty document reads back as null) clears the cache at
                // the matching level and passes null ids to both loaders; the multi-cloud loader
                // then returns early on each sync.
                if (isUnitServiceKey) {
                    TsfUnitManager.removeUnitInfo(TsfContext.getNamespaceId(), TsfContext.getServiceName());
                } else {
                    TsfUnitManager.removeUnitInfo(TsfContext.getNamespaceId());
                }
                tsfUnitRuleKVLoaderManager.setUnitInfoId(null);
                tsfMultiCloudUnitInfoKVLoaderManager.setUnitInfoIdAndTsfId(null, null);
                return;
            }
            // 更新缓存
            if (isUnitServiceKey) {
                TsfUnitManager.refreshUnitInfo(TsfContext.getNamespaceId(), TsfContext.getServiceName(),
                        unitInfoList);
            } else {
                TsfUnitManager.refreshUnitInfo(TsfContext.getNamespaceId(), unitInfoList);
            }
            // Only the first entry supplies the unit info id and TSF id; for a list [A, B], B's id
            // is never forwarded, though the whole list went to TsfUnitManager.
            TsfUnitInfo unitInfo = unitInfoList.get(0);
            // 通知 tsfUnitRuleKVLoaderManager 更新unitInfoId
            tsfUnitRuleKVLoaderManager.setUnitInfoId(unitInfo.getId());

            String selfTsfId = unitInfo.getTsfId();
            // 更新多云单元信息key，并通知tsfMultiCloudUnitInfoKVLoaderManager
            tsfMultiCloudUnitInfoKVLoaderManager.setUnitInfoIdAndTsfId(unitInfo.getId(), selfTsfId);
            // 更新selfUnitId / selfTsfId信息
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] getUnitContextMap put selfTsfId:{}", selfTsfId);
            }
            // SELF_TSF_ID is overwritten on each successful refresh from the first entry.
            TsfUnitCoreUtil.getUnitContextMap().put(TsfUnitCoreUtil.SELF_TSF_ID, selfTsfId);
            List<TsfUnitNamespaceInfo> tsfUnitNamespaceList = unitInfo.getUnitNamespaceList();
            if (!CollectionUtils.isEmpty(tsfUnitNamespaceList)) {
                // Every namespace entry is registered with TsfUnitManager under its own TSF id and
                // namespace id, whichever cloud it belongs to.
                for (TsfUnitNamespaceInfo tsfUnitNamespaceInfo : tsfUnitNamespaceList) {
                    String tsfId = tsfUnitNamespaceInfo.getTsfId();
                    String namespaceId = tsfUnitNamespaceInfo.getNamespaceId();
                    TsfUnitManager.refreshMultiCloudNamespaceInfo(tsfId, namespaceId, tsfUnitNamespaceInfo);
                    // The self unit id comes from the entry matching both the self TSF id and this
                    // process's namespace; with several matches the last one wins, and with none
                    // SELF_UNIT_ID keeps its earlier value.
                    if (StringUtils.isNotBlank(selfTsfId) && selfTsfId.equals(tsfUnitNamespaceInfo.getTsfId())
                            && TsfContext.getNamespaceId().equals(tsfUnitNamespaceInfo.getNamespaceId())) {
                        String unitId = tsfUnitNamespaceInfo.getUnitId();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("[TSF Unit Info] getUnitContextMap put selfUnitId:{}", unitId);
                        }
                        TsfUnitCoreUtil.getUnitContextMap().put(TsfUnitCoreUtil.SELF_UNIT_ID, unitId);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; caches, ids and context entries already written in this
            // call stay, and because the index was already stored the value is not retried until
            // it changes.
            LOG.error("[TSF Unit Info] refreshUnitInfoWithResponse error,", ex);
        }
    }

}
