/*
 * Long-polls Consul for the unit info that applies to this application and copies it into
 * TsfUnitManager's static maps. Two scheduled tasks split the work by gateway mode. Ordinary
 * applications watch a namespace-level key, and gateway applications watch a key scoped to
 * namespace and service. Each task keeps the last seen Consul index per key in its own static map.
 * A changed response either removes the stored info, when the key is gone, or goes through
 * refreshUnitInfoWithResponse, which parses YAML into TsfUnitInfo objects, stores them, and hands
 * the first entry's id to TsfUnitRuleKVLoaderManager so that loader knows which rule key to watch.
 */
package com.tencent.tsf.unit.sync;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.ConditionalOnTsfConsulEnabled;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.unit.model.TsfUnitInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** 
 * 单元化信息的加载器
 */
@Component
@Configuration
@EnableTsfScheduling
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(name = { "spring.cloud.consul.config.watch.enabled" }, matchIfMissing = true)
public class TsfUnitInfoKVLoader {
    private static final Logger LOG = LoggerFactory.getLogger(TsfUnitInfoKVLoader.class);

    //标识该KV是否有更新
    private static Map<String, Long> unitInfoIndexMap = new ConcurrentHashMap<>();

    //标识该KV是否有更新
    private static Map<String, Long> unitInfoServiceIndexMap = new ConcurrentHashMap<>();

    //consul的client
    @Autowired
    private TsfConsulClient client;

    // Receives the first unit info entry's id after each successful refresh, or null when the
    // parsed list is empty; its own scheduled task reads that id to choose a rule key.
    @Autowired
    private TsfUnitRuleKVLoaderManager tsfUnitRuleKVLoaderManager;

    //wait时间
    private Integer watchTime = 55;

    //consul相关的TSF kv数据
    private String getUnitInfoKey() {
        // For namespace "ns-1" this gives "unit/unitInfo/ns-1/data"; the namespace is read from
        // TsfContext on every call, not cached.
        return String.format("unit/unitInfo/%s/data", TsfContext.getNamespaceId());
    }

    //consul相关的TSF kv数据, 具体的某个service
    private String getUnitInfoServiceKey() {
        // Same layout with the service name added, e.g. namespace "ns-1" and service "svc" give
        // "unit/unitInfo/ns-1/svc/data".
        return String.format("unit/unitInfo/%s/%s/data", TsfContext.getNamespaceId(),
            TsfContext.getServiceName());
    }

    /**
     * 从consul中获取单元化信息, namespace级别
     */
    @TsfScheduled(fixedDelay = 1000 * 1L)
    public void syncUnitInfoFromConsul() {
        // Gateway applications are handled by syncUnitInfoServiceFromConsul instead, so only one
        // of the two tasks does work in a given process.
        if (GatewayModeHolder.isGatewayApplication()) {
            return;
        }

        String unitInfoKey = this.getUnitInfoKey();
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul kv namespace, getKey: {}",
                unitInfoKey);
        }
        // -1 seeds the first poll; the index Consul returns will not equal it, so the first
        // response is always applied.
        unitInfoIndexMap.putIfAbsent(unitInfoKey, -1L);
        Long unitInfoIndex = unitInfoIndexMap.get(unitInfoKey);

        // A Consul blocking query: the call is held until the key's index moves past unitInfoIndex
        // or the watchTime wait runs out, so a single scheduled run can last most of that wait.
        Response<GetValue> response = client.consulClient().getKVValue(unitInfoKey,
            TsfContext.getToken(), new QueryParams(this.watchTime, unitInfoIndex));
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul kv namespace, response: {}",
                response);
        }
        // An equal index means the wait expired with no write to the key, so the stored info is
        // left untouched.
        if (unitInfoIndex.equals(response.getConsulIndex())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul data is not changed");
            }
            return;
        }

        // The index is recorded before parsing, so a value that fails to parse is not read again
        // until Consul reports a newer index.
        unitInfoIndexMap.put(unitInfoKey, response.getConsulIndex());
        // A null value means the key is absent; the namespace entry is dropped, while the rule
        // loader's unitInfoId keeps its previous value.
        if (null == response.getValue()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoFromConsul data is reset");
            }
            TsfUnitManager.removeUnitInfo(TsfContext.getNamespaceId());
            return;
        }

        this.refreshUnitInfoWithResponse(response, false);
    }

    /**
     * 从consul中获取单元化信息, service级别
     */
    @TsfScheduled(fixedDelay = 1000 * 1L)
    public void syncUnitInfoServiceFromConsul() {
        // Counterpart of the namespace task that runs only for gateway applications, keyed by
        // namespace plus service and tracked in unitInfoServiceIndexMap.
        if (!GatewayModeHolder.isGatewayApplication()) {
            return;
        }

        String unitInfoServiceKey = this.getUnitInfoServiceKey();
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul kv namespace, getKey: {}",
                unitInfoServiceKey);
        }

        unitInfoServiceIndexMap.putIfAbsent(unitInfoServiceKey, -1L);
        Long unitInfoIndex = unitInfoServiceIndexMap.get(unitInfoServiceKey);

        Response<GetValue> response = client.consulClient().getKVValue(unitInfoServiceKey,
            TsfContext.getToken(), new QueryParams(this.watchTime, unitInfoIndex));
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul kv namespace, response: {}",
                response);
        }

        if (unitInfoIndex.equals(response.getConsulIndex())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul data is not changed");
            }
            return;
        }

        unitInfoServiceIndexMap.put(unitInfoServiceKey, response.getConsulIndex());
        // Key absent: only the namespace+service entry is removed, again without touching
        // unitInfoId.
        if (null == response.getValue()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] syncUnitInfoServiceFromConsul data is reset");
            }
            TsfUnitManager.removeUnitInfo(TsfContext.getNamespaceId(),
                TsfContext.getServiceName());
            return;
        }

        this.refreshUnitInfoWithResponse(response, true);
    }

    //刷新单元化信息
    private void refreshUnitInfoWithResponse(Response<GetValue> response,
        boolean isUnitServiceKey) {
        // Any failure in decoding, YAML loading or JSON binding is caught and logged, leaving the
        // stored unit info and unitInfoId as they were.
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Info] refreshUnitInfoWithResponse: {}",
                    response.getValue().getDecodedValue());
            }
            //从Yaml变为JSON
            Yaml yaml = new Yaml(new SafeConstructor());
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // SafeConstructor loads the YAML into plain maps and lists, which are written back out
            // as JSON and bound to TsfUnitInfo; unknown fields are ignored, and an empty document
            // loads as null, serializes to "null" and binds to a null list.
            String reponseJsonString =
                mapper.writeValueAsString(yaml.load(response.getValue().getDecodedValue()));
            List<TsfUnitInfo> unitInfoList = mapper.readValue(reponseJsonString,
                new TypeReference<List<TsfUnitInfo>>() {
                });

            //新的单元化信息为空,直接清除当前单元化信息
            if (unitInfoList == null || CollectionUtils.isEmpty(unitInfoList)) {
                // Clears the scope that matches the key that was read, then nulls unitInfoId so
                // the rule loader stops polling.
                if (isUnitServiceKey) {
                    TsfUnitManager.removeUnitInfo(TsfContext.getNamespaceId(),
                        TsfContext.getServiceName());
                } else {
                    TsfUnitManager.removeUnitInfo(TsfContext.getNamespaceId());
                }
                tsfUnitRuleKVLoaderManager.setUnitInfoId(null);
                return;
            }

            if (isUnitServiceKey) {
                TsfUnitManager.refreshUnitInfo(TsfContext.getNamespaceId(),
                    TsfContext.getServiceName(), unitInfoList);
            } else {
                TsfUnitManager.refreshUnitInfo(TsfContext.getNamespaceId(), unitInfoList);
            }
            // Only the first entry's id picks the rule key; later entries are stored but do not
            // affect rule loading.
            tsfUnitRuleKVLoaderManager.setUnitInfoId(unitInfoList.get(0).getId());
        } catch (Exception ex) {
            LOG.error("[TSF Unit Info] refreshUnitInfoWithResponse error,", ex);
        }
    }

}
