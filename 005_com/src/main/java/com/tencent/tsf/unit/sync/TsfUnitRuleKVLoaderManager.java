/*
 * Long-polls Consul for the unit rules that belong to the unit info id last handed over by
 * TsfUnitInfoKVLoader, and stores them in TsfUnitManager keyed by that id. The id arrives through
 * setUnitInfoId from another scheduled task, and while it is blank this task does nothing. Each
 * rule key keeps its own last seen Consul index in a static map. Switching ids therefore starts
 * the new key at -1, and returning to an earlier id resumes from the index recorded for it. A
 * changed response either drops the rules for the id, when the key is deleted, or replaces them
 * after parsing YAML into TsfUnitRuleInfo objects.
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
import com.tencent.tsf.unit.model.TsfUnitRuleInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 单元化规则的加载器
 */
@Component
@Configuration
@EnableTsfScheduling
@ConditionalOnTsfConsulEnabled
@ConditionalOnProperty(name = {"spring.cloud.consul.config.watch.enabled"}, matchIfMissing = true)
public class TsfUnitRuleKVLoaderManager {

    private static final Logger LOG = LoggerFactory.getLogger(TsfUnitRuleKVLoaderManager.class);

    //当前单元化信息的id
    private volatile String unitInfoId;

    //Consul中的Index值的信息(unitRuleKey, index)
    private static Map<String, Long> unitRuleIndexMap = new ConcurrentHashMap<>();

    //consul的client
    @Autowired
    private TsfConsulClient client;

    //wait时间
    private Integer watchTime = 55;

    //consul相关的TSF kv数据
    private String getUnitRuleKey(String unitInfoId) {
        // e.g. id "u1" gives "unit/unitRule/u1/data".
        return String.format("unit/unitRule/%s/data", unitInfoId);
    }

    /**
     * 从consul中获取单元化规则信息
     */
    @TsfScheduled(fixedDelay = 1000 * 1L)
    public void syncUnitRuleFromConsul() {
        // Read once into a local so the key, the removal and the refresh all use the same id even
        // if setUnitInfoId changes the field during the blocking call.
        String unitInfoId = this.unitInfoId;

        // isBlank covers null, empty and whitespace-only ids; a null set after an empty unit info
        // list stops rule polling here.
        if (StringUtils.isBlank(unitInfoId)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul unitInfoId is null");
            }
            return;
        }

        String unitRuleKey = this.getUnitRuleKey(unitInfoId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul kv namespace, getKey: {}",
                    unitRuleKey);
        }
        // -1 seeds the first poll for this key so its first response is applied, as in the unit
        // info loader.
        unitRuleIndexMap.putIfAbsent(unitRuleKey, -1L);
        Long unitRuleIndex = unitRuleIndexMap.get(unitRuleKey);

        // Blocking query: the call returns once the key's index moves past unitRuleIndex or the
        // watchTime wait expires.
        Response<GetValue> response = client.consulClient().getKVValue(unitRuleKey,
                TsfContext.getToken(), new QueryParams(this.watchTime, unitRuleIndex));
        if (LOG.isDebugEnabled()) {
            LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul kv namespace, response: {}",
                    response);
        }
        // An equal index means no write happened during the wait.
        if (unitRuleIndex.equals(response.getConsulIndex())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul data is not changed");
            }
            return;
        }

        // Recorded before parsing, so a value that fails to parse is only read again after a newer
        // write.
        unitRuleIndexMap.put(unitRuleKey, response.getConsulIndex());
        if (null == response.getValue()) { //数据被删除，移除之前导入的单元化规则
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Rule] syncUnitRuleFromConsul data is reset");
            }
            TsfUnitManager.removeUnitRuleInfo(unitInfoId);
            return;
        }

        // 刷新转换response
        this.refreshUnitRuleWithResponse(response, unitInfoId);
    }

    //刷新单元化规则
    private void refreshUnitRuleWithResponse(Response<GetValue> response, String unitInfoId) {
        // Parse or binding errors are logged and leave the stored rules for the id unchanged.
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TSF Unit Rule] refreshUnitRuleWithResponse: {}",
                        response.getValue().getDecodedValue());
            }
            //从Yaml变为JSON
            Yaml yaml = new Yaml(new SafeConstructor());
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Same YAML-to-JSON round trip as for unit info; an empty document ends as a null
            // list.
            String reponseJsonString =
                    mapper.writeValueAsString(yaml.load(response.getValue().getDecodedValue()));
            List<TsfUnitRuleInfo> unitRuleList = mapper.readValue(reponseJsonString,
                    new TypeReference<List<TsfUnitRuleInfo>>() {
                    });

            //新的rule为空,直接清除当前rule
            if (unitRuleList == null || CollectionUtils.isEmpty(unitRuleList)) {
                // A null or empty rule list removes the rules stored for this id.
                TsfUnitManager.removeUnitRuleInfo(unitInfoId);
                return;
            }
            // Replaces the id's previous rules wholesale; rules stored under earlier ids stay in
            // the map.
            TsfUnitManager.refreshUnitRuleInfo(unitInfoId, unitRuleList);
        } catch (Exception ex) {
            LOG.error("[TSF Unit Rule] refreshUnitRuleWithResponse error,", ex);
        }
    }

    public String getUnitInfoId() {
        return unitInfoId;
    }

    public void setUnitInfoId(String unitInfoId) {
        // The field is volatile, so a value written here by the unit info loader is seen by the
        // thread running syncUnitRuleFromConsul on its next run.
        this.unitInfoId = unitInfoId;
    }
}
