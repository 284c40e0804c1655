/*
 * Holds the unit info and unit rules loaded from Consul in static concurrent maps and answers
 * lookups for the rest of the application. Unit info is kept at two scopes, by namespace and by
 * namespace plus service joined with "_", while rules are kept by unit info id. Rule lookups go
 * through the unit info first, because the first info entry's id for the scope selects the rule
 * list. TsfUnitInfoKVLoader and TsfUnitRuleKVLoaderManager write through the refresh and remove
 * methods. Readers use the getters and the two isOpen checks, which consult the namespace scope
 * and the namespace+service scope respectively.
 */
package com.tencent.tsf.unit.sync;

import com.tencent.tsf.unit.model.TsfUnitInfo;
import com.tencent.tsf.unit.model.TsfUnitRuleInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContext;
import org.springframework.util.CollectionUtils;

/** 
 * 单元化命名空间管理器，存放当前应用中单元化信息，对外暴露访问方法
 */
public class TsfUnitManager {

    private static final Logger LOG = LoggerFactory.getLogger(TsfUnitManager.class);
    
    /**
     * Type value that marks unit mode as on in isOpenUnit and isGatewayModeOpenUnit.
     */
    private static final String UNIT_TYPE = "unit";

    //namespace 相对应的单元化信息 (namespace级别)
    private static Map<String, List<TsfUnitInfo>> namespaceUnitInfoMap = new ConcurrentHashMap<>();

    //namespace + serviceName 相对应的单元化信息 (service级别)
    private static Map<String, List<TsfUnitInfo>> namespaceServiceUnitInfoMap = new ConcurrentHashMap<>();

    //unitInfoId 相对应的单元化规则
    private static Map<String,List<TsfUnitRuleInfo>> unitRuleInfoMap = new ConcurrentHashMap<String, List<TsfUnitRuleInfo>>();

    /**
     * 获取namespace相对应的单元化信息(namespace级别)
     * 
     * @param namespaceId
     * @return
     */
    public static List<TsfUnitInfo> getUnitInfo(String namespaceId) {
        // Returns null when nothing is stored for the namespace, including after removeUnitInfo.
        return namespaceUnitInfoMap.get(namespaceId);
    }

    /**
     * 获取namespace + serviceName相对应的单元化信息(service级别)
     * 
     * @param namespaceId
     * @param serviceName
     * @return
     */
    public static List<TsfUnitInfo> getUnitInfo(String namespaceId, String serviceName) {
        // e.g. "ns-1" and "svc" give "ns-1_svc", the same key the refresh and remove methods
        // build.
        String nameSpaceServiceNameKey = TsfUnitManager.getNameSpaceServiceNameKey(namespaceId, serviceName);
        return namespaceServiceUnitInfoMap.get(nameSpaceServiceNameKey);
    }

    /**
     * 获取单元化规则
     * @param namespaceId
     * @return
     */
    public static List<TsfUnitRuleInfo> getUnitRuleInfo(String namespaceId) {
        // Returns null for an absent or empty info list; otherwise the first entry's id picks the
        // rules, and the result is also null when no rules are stored under that id.
        List<TsfUnitInfo> unitInfoList = getUnitInfo(namespaceId);
        if (CollectionUtils.isEmpty(unitInfoList)) {
            return null;
        }
        String unitInfoId = unitInfoList.get(0).getId();
        return TsfUnitManager.unitRuleInfoMap.get(unitInfoId);
    }

    /**
     * 获取单元化规则
     * @param namespaceId
     * @param serviceName
     * @return
     */
    public static List<TsfUnitRuleInfo> getUnitRuleInfo(String namespaceId, String serviceName) {
        // Same two-step lookup, but through the namespace+service scope.
        List<TsfUnitInfo> unitInfoList = getUnitInfo(namespaceId, serviceName);
        if (CollectionUtils.isEmpty(unitInfoList)) {
            return null;
        }
        String unitInfoId = unitInfoList.get(0).getId();
        return TsfUnitManager.unitRuleInfoMap.get(unitInfoId);
    }

    //生成namespace + serviceName的key值
    private static String getNameSpaceServiceNameKey(String namespaceId, String serviceName) {
        // Commons-lang join renders null elements as empty strings, so ("ns-1", null) would give
        // "ns-1_".
        String nameSpaceServiceNameKey =
            StringUtils.join(new Object[] {namespaceId, serviceName}, "_");
        return nameSpaceServiceNameKey;
    }

    /**
     * 刷新namepsace新的单元化信息
     * @param namespaceId
     * @param unitInfoList
     */
    public static void refreshUnitInfo(String namespaceId, List<TsfUnitInfo> unitInfoList) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("refreshUnitInfo key:{}", namespaceId);
        }
        // Replaces the namespace's whole list with the given reference; ConcurrentHashMap rejects
        // null keys and values, so both must be non-null here.
        namespaceUnitInfoMap.put(namespaceId, unitInfoList);
    }

    /**
     * 刷新namepsace新的单元化信息
     * @param namespaceId
     * @param serviceName
     * @param unitInfoList
     */
    public static void refreshUnitInfo(String namespaceId, String serviceName, List<TsfUnitInfo> unitInfoList) {
        String nameSpaceServiceNameKey = TsfUnitManager.getNameSpaceServiceNameKey(namespaceId, serviceName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("refreshUnitInfo key:{}", nameSpaceServiceNameKey);
        }
        // Same replacement in the namespace+service map.
        namespaceServiceUnitInfoMap.put(nameSpaceServiceNameKey, unitInfoList);
    }

    /**
     * 刷新单元化规则
     * @param unitInfoId
     * @param unitRuleInfoList
     */
    public static void refreshUnitRuleInfo(String unitInfoId, List<TsfUnitRuleInfo> unitRuleInfoList) {
        // Stores the rule list under the unit info id; entries under other ids are left in place.
        TsfUnitManager.unitRuleInfoMap.put(unitInfoId, unitRuleInfoList);
    }

    
    /**
     * 移除namespace相对应的数据
     * 
     * @param namespaceId
     */
    public static void removeUnitInfo(String namespaceId) {
        // Null or empty ids return early, which also keeps a null key away from
        // ConcurrentHashMap.remove, where it would throw.
        if (StringUtils.isEmpty(namespaceId)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeUnitInfo key:{}", namespaceId);
        }
        namespaceUnitInfoMap.remove(namespaceId);
    }

    /**
     * 移除namespace相对应的数据
     * @param namespaceId
     * @param serviceName
     */
    public static void removeUnitInfo(String namespaceId, String serviceName) {
        // Both parts must be non-empty before the joined key is built and removed.
        if (StringUtils.isEmpty(namespaceId) || StringUtils.isEmpty(serviceName)) {
            return;
        }
        String nameSpaceServiceNameKey = getNameSpaceServiceNameKey(namespaceId, serviceName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeUnitInfo key:{}", nameSpaceServiceNameKey);
        }
        namespaceServiceUnitInfoMap.remove(nameSpaceServiceNameKey);
    }

    /**
     * 移除单元化规则
     * @param unitInfoId
     */
    public static void removeUnitRuleInfo(String unitInfoId) {
        // Same guard as the other remove methods: blank ids are ignored.
        if (StringUtils.isEmpty(unitInfoId)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeUnitRuleInfo key:{}", unitInfoId);
        }
        TsfUnitManager.unitRuleInfoMap.remove(unitInfoId);
    }

    /**
     * 是否开启单元化(SDK开启)
     */
    public static boolean isOpenUnit() {
        List<TsfUnitInfo> tsfUnitInfoList =
            TsfUnitManager.getUnitInfo(TsfContext.getNamespaceId());
        
        // An absent or empty namespace-level list means unit mode is off.
        if (CollectionUtils.isEmpty(tsfUnitInfoList)) {
            return false;
        }

        // Only the first entry is checked: its type must equal "unit" exactly, and any other type
        // or a null type gives false.
        TsfUnitInfo tsfUnitInfo = tsfUnitInfoList.get(0);
        if (UNIT_TYPE.equals(tsfUnitInfo.getType())) {
            return true;
        }
        return false;
    }

    /**
     * 是否开启单元化(网关开启)
     */
    public static boolean isGatewayModeOpenUnit() {
        // Same rule applied to the namespace+service scope, the scope that is filled for gateway
        // applications.
        List<TsfUnitInfo> tsfUnitInfoList =
            TsfUnitManager.getUnitInfo(TsfContext.getNamespaceId(), TsfContext.getServiceName());
        
        if (CollectionUtils.isEmpty(tsfUnitInfoList)) {
            return false;
        }

        TsfUnitInfo tsfUnitInfo = tsfUnitInfoList.get(0);
        if (UNIT_TYPE.equals(tsfUnitInfo.getType())) {
            return true;
        }
        return false;
    }
}
