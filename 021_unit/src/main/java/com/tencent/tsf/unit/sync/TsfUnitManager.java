/*
 * Keeps unit (cell) routing data in process-wide static maps so any caller can read it without
 * holding an instance. There are four ConcurrentHashMaps: unit info lists keyed by namespace, unit
 * info lists keyed by namespace plus service, rule lists keyed by unit info id, and multi-cloud
 * namespace info keyed by tsfId plus namespace. Refresh methods replace a whole entry and remove
 * methods drop it. Rule lookups take two steps: first find the unit info list, then use its first
 * element's id to look up the rules. The two "open unit" checks read the current namespace and
 * service from TsfContext.
 */
package com.tencent.tsf.unit.sync;

import com.tencent.tsf.unit.model.TsfUnitInfo;
import com.tencent.tsf.unit.model.TsfUnitNamespaceInfo;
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
 * 单元化信息Manager
 *
 */
public class TsfUnitManager {

	private static final Logger LOG = LoggerFactory.getLogger(TsfUnitManager.class);

	/**
	 * 单元化类型
	 */
	private static final String UNIT_TYPE = "unit";

	/**
	 * Second type value that counts as enabled, alongside "unit", in both open-unit checks.
	 */
	private static final String UNIT_MULTICLOUD_TYPE = "unit_multicloud";

	/**
	 * 命名空间到单元化信息的映射
	 */
	private static Map<String, List<TsfUnitInfo>> namespaceUnitInfoMap = new ConcurrentHashMap<>();

	/**
	 * 命名空间服务到单元化信息的映射
	 */
	private static Map<String, List<TsfUnitInfo>> namespaceServiceUnitInfoMap = new ConcurrentHashMap<>();

	/**
	 * 单元化信息id到单元化规则信息的映射
	 */
	private static Map<String, List<TsfUnitRuleInfo>> unitRuleInfoMap = new ConcurrentHashMap<>();

	/**
	 * 多云多单元信息映射
	 */
	private static Map<String, TsfUnitNamespaceInfo> multiCloudNamespaceInfoMap = new ConcurrentHashMap<>();

	/**
	 * 获取命名空间的单元化信息
	 *
	 * @param namespaceId 命名空间id
	 */
	public static List<TsfUnitInfo> getUnitInfo(final String namespaceId) {
		// Returns null when the namespace was never refreshed or was removed.
		return namespaceUnitInfoMap.get(namespaceId);
	}

	/**
	 * 获取命名空间服务的单元化信息
	 *
	 * @param namespaceId 命名空间id
	 * @param serviceName 服务名
	 */
	public static List<TsfUnitInfo> getUnitInfo(final String namespaceId, final String serviceName) {
		// The composite key joins both parts with an underscore, e.g. namespace "ns1" and service
		// "order" give "ns1_order"; refresh and remove must build it the same way.
		String nameSpaceServiceNameKey = getNameSpaceServiceNameKey(namespaceId, serviceName);
		return namespaceServiceUnitInfoMap.get(nameSpaceServiceNameKey);
	}

	/**
	 * 获取命名空间的单元化规则信息
	 *
	 * @param namespaceId 命名空间id
	 */
	public static List<TsfUnitRuleInfo> getUnitRuleInfo(final String namespaceId) {
		List<TsfUnitInfo> unitInfoList = getUnitInfo(namespaceId);
		if (CollectionUtils.isEmpty(unitInfoList)) {
			return null;
		}
		// Only the first unit info's id is used; later entries in the list never affect rule
		// lookup. E.g. a list [u-1, u-2] resolves to the rules stored under "u-1".
		String unitInfoId = unitInfoList.get(0).getId();
		return unitRuleInfoMap.get(unitInfoId);
	}

	/**
	 * 获取命名空间服务的单元化规则信息
	 *
	 * @param namespaceId 命名空间id
	 * @param serviceName 服务名
	 */
	public static List<TsfUnitRuleInfo> getUnitRuleInfo(final String namespaceId, final String serviceName) {
		List<TsfUnitInfo> unitInfoList = getUnitInfo(namespaceId, serviceName);
		if (CollectionUtils.isEmpty(unitInfoList)) {
			return null;
		}
		String unitInfoId = unitInfoList.get(0).getId();
		return unitRuleInfoMap.get(unitInfoId);
	}

	/**
	 * 转换命名空间服务map key
	 */
	private static String getNameSpaceServiceNameKey(final String namespaceId, final String serviceName) {
		return StringUtils.join(new Object[]{namespaceId, serviceName}, "_");
	}

	/**
	 * 获取多云多单元信息
	 *
	 * @param tsfId:组织id
	 * @param namespaceId:命名空间id
	 */
	public static TsfUnitNamespaceInfo getMultiCloudNamespaceInfo(final String tsfId, final String namespaceId) {
		// Built by plain concatenation rather than the join helper, so it must stay in step with
		// refreshMultiCloudNamespaceInfo; e.g. "tsf-a" and "ns1" give "tsf-a_ns1".
		String key = tsfId + "_" + namespaceId;
		return multiCloudNamespaceInfoMap.get(key);
	}

	/**
	 * 更新Namespace对应的单元化信息
	 *
	 * @param namespaceId    命名空间Id
	 * @param unitInfoList 全量替换的数据
	 */
	public static void refreshUnitInfo(String namespaceId, List<TsfUnitInfo> unitInfoList) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("refreshUnitInfo key:{}", namespaceId);
		}
		// The list replaces any earlier one wholesale, with no merging. A null namespaceId or list
		// throws NullPointerException because ConcurrentHashMap rejects null keys and values.
		namespaceUnitInfoMap.put(namespaceId, unitInfoList);
	}

	/**
	 * 更新Namespace、Service对应的单元化信息
	 *
	 * @param namespaceId    命名空间Id
	 * @param serviceName    服务名
	 * @param unitInfoList 全量替换的数据
	 */
	public static void refreshUnitInfo(String namespaceId, String serviceName, List<TsfUnitInfo> unitInfoList) {
		String nameSpaceServiceNameKey = getNameSpaceServiceNameKey(namespaceId, serviceName);
		if (LOG.isDebugEnabled()) {
			LOG.debug("refreshUnitInfo key:{}", nameSpaceServiceNameKey);
		}
		namespaceServiceUnitInfoMap.put(nameSpaceServiceNameKey, unitInfoList);
	}

	/**
	 * 更新单元化规则信息
	 *
	 * @param unitInfoId         namespaceId下的单元化id
	 * @param unitRuleInfoList 单元化规则
	 */
	public static void refreshUnitRuleInfo(String unitInfoId, List<TsfUnitRuleInfo> unitRuleInfoList) {
		// Has no empty check, unlike removeUnitRuleInfo, so a null id or list throws
		// NullPointerException from ConcurrentHashMap.
		unitRuleInfoMap.put(unitInfoId, unitRuleInfoList);
	}

	/**
	 * 更新多云多单元信息
	 *
	 * @param tsfId                命名空间对应的TsfId
	 * @param namespaceId          命名空间
	 * @param tsfUnitNamespaceInfo 多云多单元信息
	 */
	public static void refreshMultiCloudNamespaceInfo(String tsfId, String namespaceId, TsfUnitNamespaceInfo tsfUnitNamespaceInfo) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("refreshMultiCloudNamespaceInfo tsfId:{}, namespaceId:{}", tsfId, namespaceId);
		}
		String key = tsfId + "_" + namespaceId;
		multiCloudNamespaceInfoMap.put(key, tsfUnitNamespaceInfo);
	}


	/**
	 * 删除Namespace对应的单元化信息
	 */
	public static void removeUnitInfo(final String namespaceId) {
		// Blank ids return early, which also keeps a null from reaching ConcurrentHashMap.remove,
		// where it would throw.
		if (StringUtils.isEmpty(namespaceId)) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("removeUnitInfo key:{}", namespaceId);
		}

		namespaceUnitInfoMap.remove(namespaceId);
	}

	/**
	 * 删除Namespace、Service对应的单元化信息
	 */
	public static void removeUnitInfo(final String namespaceId, final String serviceName) {
		// Both parts must be non-empty; otherwise nothing is removed and no key is built.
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
	 * 删除单元化规则信息
	 */
	public static void removeUnitRuleInfo(final String unitInfoId) {
		if (StringUtils.isEmpty(unitInfoId)) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("removeUnitRuleInfo key:{}", unitInfoId);
		}

		unitRuleInfoMap.remove(unitInfoId);
	}

	/**
	 * 判断命名空间是否开启单元化
	 */
	public static boolean isOpenUnit() {
		// Enabled only if the namespace has a non-empty list whose first entry's type is "unit" or
		// "unit_multicloud"; any other type, a missing entry or an empty list yields false.
		List<TsfUnitInfo> tsfUnitInfoList = TsfUnitManager.getUnitInfo(TsfContext.getNamespaceId());
		if (CollectionUtils.isEmpty(tsfUnitInfoList)) {
			return false;
		}
		TsfUnitInfo tsfUnitInfo = tsfUnitInfoList.get(0);
		if (!UNIT_TYPE.equals(tsfUnitInfo.getType()) && !UNIT_MULTICLOUD_TYPE.equals(tsfUnitInfo.getType())) {
			return false;
		}
		return true;
	}

	/**
	 * 判断命名空间服务是否开启单元化
	 */
	public static boolean isGatewayModeOpenUnit() {
		// Reads the namespace-plus-service map, which only the three-argument refreshUnitInfo
		// fills. The namespace-level map is not consulted as a fallback.
		List<TsfUnitInfo> tsfUnitInfoList = TsfUnitManager.getUnitInfo(TsfContext.getNamespaceId(), TsfContext.getServiceName());
		if (CollectionUtils.isEmpty(tsfUnitInfoList)) {
			return false;
		}
		TsfUnitInfo tsfUnitInfo = tsfUnitInfoList.get(0);
		if (!UNIT_TYPE.equals(tsfUnitInfo.getType()) && !UNIT_MULTICLOUD_TYPE.equals(tsfUnitInfo.getType())) {
			return false;
		}
		return true;
	}
}
