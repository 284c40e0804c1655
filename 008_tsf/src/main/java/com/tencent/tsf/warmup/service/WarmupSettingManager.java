package com.tencent.tsf.warmup.service;

import com.tencent.tsf.warmup.WarmupSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type Warmup setting manager.
 */
public class WarmupSettingManager {

    /**
     * Keys have the form "<nsId>_<groupId>", for example "ns1_g1".
     */
    private static final Map<String, WarmupSetting> WARMUP_SETTING_MAP = new ConcurrentHashMap<>();

    /**
     * Fallback namespace for lookups; until recorded, the fallback key is "null_<groupId>".
     */
    private static String globalNamespace;

    /**
     * The setting of instances whose group has none.
     */
    private static volatile WarmupSetting defaultWarmupSetting;

    public static WarmupSetting getDefaultWarmupSetting() {
        return defaultWarmupSetting;
    }

    public static void setDefaultWarmupSetting(WarmupSetting warmupSetting) {
        defaultWarmupSetting = warmupSetting;
    }

    /**
     * The setting of the group, in whichever namespace it was loaded.
     *
     * @param groupId the group id
     * @return the warmup setting, or null
     */
    public static WarmupSetting getWarmupSetting(String groupId) {
        for (Map.Entry<String, WarmupSetting> entry : WARMUP_SETTING_MAP.entrySet()) {
            if (entry.getKey().endsWith("_" + groupId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Refresh warmup setting map.
     *
     * @param newNap the new map
     */
    public static void refreshMap(Map<String, WarmupSetting> newNap) {
        // Merges rather than replaces: entries absent from newNap stay.
        WARMUP_SETTING_MAP.putAll(newNap);
    }

    /**
     * Gets warmup setting.
     *
     * @param nsId    the ns id
     * @param groupId the group id
     * @return the warmup setting
     */
    public static WarmupSetting getWarmupSetting(String nsId, String groupId) {
        return getWarmupSetting(nsId, groupId, true);
    }

    /**
     * Gets warmup setting.
     *
     * @param nsId        the ns id
     * @param groupId     the group id
     * @param fetchGlobal the fetch global
     * @return the warmup setting
     */
    public static WarmupSetting getWarmupSetting(String nsId, String groupId, boolean fetchGlobal) {
        // The given namespace wins; the global namespace is consulted for the same group only when
        // there is no match.
        WarmupSetting setting = WARMUP_SETTING_MAP.get(getKey(nsId, groupId));
        if (setting == null && fetchGlobal) {
            setting = WARMUP_SETTING_MAP.get(getKey(globalNamespace, groupId));
        }
        return setting;
    }

    /**
     * Gets key.
     *
     * @param nsId    the ns id
     * @param groupId the group id
     * @return the key
     */
    public static String getKey(String nsId, String groupId) {
        return String.format("%s_%s", nsId, groupId);
    }

    /**
     * Record global namespace.
     *
     * @param globalNamespace the global namespace
     */
    static void recordGlobalNamespace(String globalNamespace) {
        WarmupSettingManager.globalNamespace = globalNamespace;
    }

    public static void removeAllWarmupRule() {
        if (!WARMUP_SETTING_MAP.isEmpty()) {
            // Removing while iterating keySet is allowed on ConcurrentHashMap.
            WARMUP_SETTING_MAP.keySet().forEach(WARMUP_SETTING_MAP::remove);
        }
    }
}
