/*
 * Keeps an in-memory index of gateway plugin bindings that is loaded from a Consul key-value entry
 * and mirrored to a local JSON file. Data arrives as a PluginInstanceInfoResult in one of two
 * ways: saveAsFile deserializes the bytes, writes them to disk and then refreshes, while
 * loadLocalCache reads the stored file. refreshGroupPluginMap sorts each instance into a group map
 * or an API map by scope value, and turns each plugin detail it references into a typed PluginInfo
 * keyed by plugin id. The three maps are static, so all repo instances share one cache, and a
 * single scheduled thread re-runs load every second until destroy.
 */
package com.tencent.tsf.gateway.core.repo.impl;

import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.constant.PluginScopeType;
import com.tencent.tsf.gateway.core.constant.PluginType;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.PluginArgInfo;
import com.tencent.tsf.gateway.core.model.PluginDetail;
import com.tencent.tsf.gateway.core.model.PluginInfo;
import com.tencent.tsf.gateway.core.model.PluginInstanceInfo;
import com.tencent.tsf.gateway.core.model.PluginInstanceInfoResult;
import com.tencent.tsf.gateway.core.repo.AbstractConsulRepo;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.NamedThreadFactory;

/**
 * 网关插件Repo-Consul
 *
 */
public class ConsulPluginInstanceRepo extends AbstractConsulRepo<PluginInstanceInfoResult> {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Group-scoped instances keyed by scope value; the map is static, so every repo instance reads
     * and replaces the same contents.
     */
    private static final ConcurrentHashMap<String, PluginInstanceInfo> groupPluginInfoMap;
    /**
     * API-scoped instances keyed by scope value, which is the key getApiPluginInfo looks up.
     */
    private static final ConcurrentHashMap<String, PluginInstanceInfo> apiPluginInfoMap;
    /**
     * Typed plugins keyed by plugin detail id, built once per id on each refresh from whichever
     * instance lists that id first.
     */
    private static final ConcurrentHashMap<String, PluginInfo> gatewayPluginInfoMap;

    static {
        groupPluginInfoMap = new ConcurrentHashMap<>();
        apiPluginInfoMap = new ConcurrentHashMap<>();
        gatewayPluginInfoMap = new ConcurrentHashMap<>();
    }

    /**
     * Holds one thread; shutdown in destroy stops the periodic load.
     */
    private final ScheduledExecutorService executorService =
            Executors.newScheduledThreadPool(1, new NamedThreadFactory("plugin"));

    public ConsulPluginInstanceRepo(GatewayConfig gatewayConfig) {
        super(gatewayConfig);
    }

    @Override
    protected String getRepoName() {
        return "plugin";
    }

    /**
     * 根据group id获取插件信息
     *
     * @param groupId 群组id
     * @return {@link PluginInstanceInfo}
     */
    public PluginInstanceInfo getGroupPluginInfo(String groupId) {
        return groupPluginInfoMap.get(groupId);
    }

    /**
     * 根据apiId获取API插件信息
     *
     * @param apiId api id
     * @return {@link PluginInstanceInfo}
     */
    public PluginInstanceInfo getApiPluginInfo(String apiId) {
        return apiPluginInfoMap.get(apiId);
    }

    /**
     * 根据插件id获取网关插件信息
     *
     * @param pluginId plugin id
     * @return {@link PluginInfo}
     */
    public PluginInfo getGatewayPluginInfo(String pluginId) {
        return gatewayPluginInfoMap.get(pluginId);
    }

    @Override
    protected void saveAsFile(byte[] groupPluginInfoBytes) {
        // The bytes are parsed before anything is written, so data that fails to deserialize never
        // reaches the local file and the cache stays as it was.
        PluginInstanceInfoResult pluginInstanceInfoResult = null;
        try {
            pluginInstanceInfoResult = JacksonSerializer.serializer.deserialize(
                    new String(groupPluginInfoBytes, "utf-8"), PluginInstanceInfoResult.class);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] json serialize data to groupPlugin occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_SERIALIZE_ERROR, "序列化异常");
        }
        // 对文件进行覆盖写入
        try {
            // 写入字符串到目标文件
            writeLocalRepo(groupPluginInfoBytes);
            // 对所有插件信息进行刷新
            refreshGroupPluginMap(pluginInstanceInfoResult.getResult());
        } catch (Throwable t) {
            // Also reached when the refresh fails after the file was written, for example when a
            // plugin fails check(); the file then holds the new data while the maps still hold the
            // old.
            logger.error("[tsf-gateway] read group info from file occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR);
        }
    }

    /**
     * 进程销毁的时候，停止定时任务拉取
     */
    @Override
    public void destroy() {
        try {
            // Stops later periodic loads; clearCache then empties the static maps that every
            // instance shares.
            this.executorService.shutdown();
            clearCache();
        } catch (Throwable t) {
            logger.warn("[tsf-gateway] destroy schedule thread pool for group task occur exception when process exit.", t.getMessage());
        }
    }

    /**
     * 尝试从本地文件中加载插件信息
     */
    @Override
    public void loadLocalCache() {
        // A null from readLocalRepo leaves the maps untouched, but a result whose list is null or
        // empty clears them.
        PluginInstanceInfoResult result = readLocalRepo();
        if (result == null) {
            return;
        }
        refreshGroupPluginMap(result.getResult());
    }

    /**
     * 用获取到的pluginInstanceInfos刷新插件信息
     *
     * @param pluginInstanceInfos {@link List<PluginInstanceInfo> }
     */
    private void refreshGroupPluginMap(List<PluginInstanceInfo> pluginInstanceInfos) {
        // A missing or empty list clears all three maps instead of keeping stale bindings.
        if (pluginInstanceInfos == null || pluginInstanceInfos.size() == 0) {
            this.clearCache();
            return;
        }
        // The new index is built in local maps first, so an exception from check() or from plugin
        // building aborts before the shared maps change.
        Map<String, PluginInstanceInfo> groupPluginInfoHashMap = new HashMap<>();
        Map<String, PluginInstanceInfo> apiPluginInfoHashMap = new HashMap<>();
        Map<String, PluginInfo> gatewayPluginInfoHashMap = new HashMap<>();
        for (PluginInstanceInfo apiPluginInfo : pluginInstanceInfos) {
            // An instance with no plugins binds none.
            if (apiPluginInfo.getPluginDetails() == null) {
                continue;
            }
            // Scope types are compared ignoring case. An instance with any other scope type goes
            // into neither map, but its plugins are still built. A later instance with the same
            // scope value replaces an earlier one.
            if (PluginScopeType.GROUP.getScopeType().equalsIgnoreCase(apiPluginInfo.getScopeType())) {
                groupPluginInfoHashMap.put(apiPluginInfo.getScopeValue(), apiPluginInfo);
            } else if (PluginScopeType.API.getScopeType().equalsIgnoreCase(apiPluginInfo.getScopeType())) {
                apiPluginInfoHashMap.put(apiPluginInfo.getScopeValue(), apiPluginInfo);
            }
            List<PluginDetail> gatewayPluginDetails = apiPluginInfo.getPluginDetails();
            for (PluginDetail gatewayPluginDetail : gatewayPluginDetails) {
                // The first detail seen for an id wins; later details with that id, even from
                // other instances, are not rebuilt.
                if (gatewayPluginInfoHashMap.containsKey(gatewayPluginDetail.getId())) {
                    continue;
                }
                PluginInfo gatewayPluginInfo = buildGatewayPluginInfo(gatewayPluginDetail);
                // Null means the detail's type is not a known PluginType, so that plugin is
                // dropped.
                if (gatewayPluginInfo != null) {
                    gatewayPluginInfo.check();
                    gatewayPluginInfoHashMap.put(gatewayPluginDetail.getId(), gatewayPluginInfo);
                }
            }
        }
        // 新的缓存刷入, then the old entries go, so a lookup during the refresh never finds the maps empty
        groupPluginInfoMap.putAll(groupPluginInfoHashMap);
        apiPluginInfoMap.putAll(apiPluginInfoHashMap);
        gatewayPluginInfoMap.putAll(gatewayPluginInfoHashMap);
        // Example: old group keys {g1, g2} and new keys {g2, g3}; putAll gives {g1, g2, g3}, then
        // retainAll leaves {g2, g3}.
        groupPluginInfoMap.keySet().retainAll(groupPluginInfoHashMap.keySet());
        apiPluginInfoMap.keySet().retainAll(apiPluginInfoHashMap.keySet());
        gatewayPluginInfoMap.keySet().retainAll(gatewayPluginInfoHashMap.keySet());
    }

    private void clearCache() {
        groupPluginInfoMap.clear();
        apiPluginInfoMap.clear();
        gatewayPluginInfoMap.clear();
    }

    @Override
    protected void startSyncTask() {
        // Runs load every second after a one-second delay. Exceptions are caught inside the task
        // because a scheduled task that throws gets no further runs.
        executorService.scheduleAtFixedRate(() -> {
            try {
                load();
            } catch (Throwable t) {
                logger.error("[tsf-gateway] scheduleTask load groupPlugin data occur error.", t.getMessage());
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * 针对当前repo类，指定需要落盘的文件名称
     */
    @Override
    protected String getFileName() {
        return "plugin.json";
    }

    /**
     * 用于本地存储文件和远端Http内容反序列化的Class结构
     *
     * @return {@link Class<PluginInstanceInfoResult> }
     */
    @Override
    protected Class<PluginInstanceInfoResult> repoResultClazz() {
        return PluginInstanceInfoResult.class;
    }

    /**
     * 获取当前Repo对应的consul-kv地址
     */
    @Override
    protected String getKVPath() {
        // Yields tsf_gateway/common/plugin/data, since getRepoName returns plugin.
        return String.format("%s/%s/%s/%s", "tsf_gateway", "common", this.getRepoName(), "data");
    }

    private PluginInfo buildGatewayPluginInfo(PluginDetail gatewayPluginDetail) {
        return deserializePlugin(gatewayPluginDetail, gatewayPluginDetail.getPluginArgInfos());
    }

    private <T extends PluginInfo> T deserializePlugin(PluginInfo basePlugin, List<PluginArgInfo> pluginArgs) {
        // A null detail or a null argument list throws, which aborts the whole refresh instead of
        // skipping one plugin.
        if (basePlugin == null || pluginArgs == null) {
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_ERROR);
        }
        Map<String, Object> pluginArgMap = new HashMap<>(pluginArgs.size());
        // Arguments become a property map; when keys repeat, the last value wins.
        pluginArgs.forEach(pluginArg -> pluginArgMap.put(pluginArg.getKey(), pluginArg.getValue()));
        PluginType pluginType = PluginType.getPluginType(basePlugin.getType());
        if (pluginType == null) {
            return null;
        }
        try {
            Class<? extends PluginInfo> gatewayPluginClazz = pluginType.getPluginClazz();
            // The plugin class needs an accessible no-argument constructor; the cast to T is
            // unchecked.
            T pluginDetail = (T) gatewayPluginClazz.newInstance();
            // 将基础信息copy到具体的插件信息
            BeanUtils.copyProperties(basePlugin, pluginDetail);
            // 用反射方式注值
            org.apache.commons.beanutils.BeanUtils.populate(pluginDetail, pluginArgMap);
            // populate runs after the base copy, so an argument whose key matches a copied
            // property name overwrites that property.
            return pluginDetail;
        } catch (Throwable t) {
            logger.error("build plugin error: plugin type is: {}", basePlugin.getType(), t);
            // Any reflection or conversion failure is rethrown as a gateway exception that names
            // the plugin type, which aborts the refresh.
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_AUTH_ERROR, "构建" + basePlugin.getType() + "插件异常");
        }
    }

}
