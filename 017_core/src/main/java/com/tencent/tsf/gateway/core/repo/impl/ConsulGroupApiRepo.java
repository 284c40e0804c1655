/*
 * Keeps the gateway group's API definitions in static lookup maps, filled from the local api.json
 * file at start and from Consul afterwards. A single scheduled thread calls load(), whose merged
 * bytes reach saveAsFile; saveAsFile writes the file and rebuilds the maps. getGroupApi resolves a
 * method, group and path by trying exact keys, then path-mapping keys, then Ant-style wildcard
 * keys. Because the maps are static, every instance shares them, and destroy() or an empty refresh
 * clears them for all instances. A refresh also resets the RPC client configs and may eagerly
 * create Ribbon server lists.
 */
package com.tencent.tsf.gateway.core.repo.impl;

import com.netflix.loadbalancer.ServerList;
import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.constant.ApiType;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.GroupApiMatchResult;
import com.tencent.tsf.gateway.core.model.GroupApiResult;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.gateway.core.repo.AbstractConsulRepo;
import com.tencent.tsf.gateway.core.rpc.RpcClientManager;
import com.tencent.tsf.gateway.core.util.SingleSpringClientFactoryUtil;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.NamedThreadFactory;
import org.springframework.util.AntPathMatcher;

/**
 * consul group API 存储类
 *
 */
public class ConsulGroupApiRepo extends AbstractConsulRepo<GroupApiResult> {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * key 为请求方法 + groupId + path
     */
    private static final ConcurrentHashMap<String, GroupApi> apiConcurrentHashMap = new ConcurrentHashMap<>();

    /**
     * key 为请求方法 + groupId + pathMapping
     */
    private static final ConcurrentHashMap<String, GroupApi> mappingConcurrentHashMap = new ConcurrentHashMap<>();
    /**
     * key 为请求方法 + groupId +  path 中带有动态路径的 value 为对应的 API 信息
     */
    private static final ConcurrentHashMap<String, GroupApi> wildCardHashMap = new ConcurrentHashMap<>();
    /**
     * key 为 namespaceName value 为该命名空间下的某个 API
     */
    private static final ConcurrentHashMap<String, GroupApi> namespaceMap = new ConcurrentHashMap<>();

    /**
     * A single thread, so scheduled load() calls never overlap.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("api"));

    /**
     * Its default separator is "/", so the "METHOD|group|" part of a key sits in the first segment
     * and must match literally.
     */
    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * 文件仓库名称
     */
    @Override
    protected String getRepoName() {
        return "api";
    }

    public ConsulGroupApiRepo(GatewayConfig gatewayConfig) {
        super(gatewayConfig);
    }


    /**
     * Key example: GET, group g1, path /n/s/a gives GET|g1|/n/s/a. When no map matches, the
     * returned result has no GroupApi set, so callers must check it.
     */
    public GroupApiMatchResult getGroupApi(String method, String path, String apiGrpId) {
        GroupApiMatchResult matchResult = new GroupApiMatchResult();
        String key = String.format("%s|%s|%s", method, apiGrpId, path);
        GroupApi groupApi = apiConcurrentHashMap.get(key);
        if (groupApi != null) {
            matchResult.setWildcardPath(false);
            matchResult.setGroupApi(groupApi);
            return matchResult;
        }

        groupApi = mappingConcurrentHashMap.get(key);
        if (groupApi != null) {
            matchResult.setWildcardPath(false);
            matchResult.setGroupApi(groupApi);
            return matchResult;
        }

        // Wildcard keys are tried in the map's iteration order, which ConcurrentHashMap does not
        // define; if two patterns match, either may win. Pattern GET|g1|/n/s/users/{id} against
        // GET|g1|/n/s/users/7 yields the variable id=7.
        for (Map.Entry<String, GroupApi> entry : wildCardHashMap.entrySet()) {
            boolean matched = antPathMatcher.match(entry.getKey(), key);
            if (!matched) {
                continue;
            }
            matchResult.setGroupApi(entry.getValue());
            matchResult.setWildcardPath(true);
            Map<String, String> matchVariables = antPathMatcher.extractUriTemplateVariables(entry.getKey(), key);
            matchResult.setMatchedVariables(matchVariables);
            break;
        }
        return matchResult;
    }

    @Override
    protected void saveAsFile(byte[] bytes) {
        // The payload is parsed before anything is written, so bytes that do not deserialize never
        // replace the file or the maps.
        GroupApiResult groupApiResult = null;
        try {
            groupApiResult = JacksonSerializer.serializer.deserialize(new String(bytes, "utf-8"),
                    GroupApiResult.class);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] json serialize data to namespace occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_SERIALIZE_ERROR, "序列化异常");
        }
        // File first, then maps. If the refresh fails, the file already holds the new data and the
        // next loadLocalCache applies it.
        try {
            writeLocalRepo(bytes);
            refreshGroupApiMap(groupApiResult.getResult());
        } catch (Throwable t) {
            logger.error("[tsf-gateway] read group info from file occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR);
        }
    }


    /**
     * The namespace id comes from whichever API was stored last for that name during the refresh.
     */
    public Namespace getNamespace(String namespaceName) {
        GroupApi groupApi = namespaceMap.get(namespaceName);
        if (groupApi == null) {
            return null;
        }
        Namespace namespace = new Namespace();
        namespace.setNamespaceId(groupApi.getNamespaceId());
        namespace.setNamespaceName(namespaceName);
        return namespace;
    }

    @Override
    protected String getFileName() {
        return "api.json";
    }

    @Override
    protected Class<GroupApiResult> repoResultClazz() {
        return GroupApiResult.class;
    }

    /**
     * The maps are cleared even though they are static, so other instances lose their data too.
     */
    @Override
    public void destroy() {
        try {
            executorService.shutdown();
            mappingConcurrentHashMap.clear();
            apiConcurrentHashMap.clear();
            wildCardHashMap.clear();
            namespaceMap.clear();
        } catch (Throwable t) {
            logger.warn("[tsf-gateway] destroy schedule thread pool for api task occur exception when process exit.", t.getMessage());
        }
    }

    @Override
    public void loadLocalCache() {
        // An empty, unreadable or unparsable file leaves the maps untouched.
        GroupApiResult groupApiResult = this.readLocalRepo();
        if (groupApiResult == null) {
            return;
        }
        this.refreshGroupApiMap(groupApiResult.getResult());
    }

    private void refreshGroupApiMap(List<GroupApi> groupApiList) {
        // RPC client configs are reset and then rebuilt from this list on every refresh.
        // An empty or null list removes every cached API.
        if (groupApiList == null || groupApiList.size() == 0) {
            RpcClientManager.getInstance().clear();
            apiConcurrentHashMap.clear();
            mappingConcurrentHashMap.clear();
            wildCardHashMap.clear();
            namespaceMap.clear();
            return;
        }
        // The new maps are built off to the side and then merged in with putAll before retainAll.
        // Readers thus see either old or new entries for a key and never a map emptied
        // mid-refresh; retainAll then drops keys absent from the new list.
        Map<String, GroupApi> apiMap = new HashMap<>();
        Map<String, GroupApi> mappingMap = new HashMap<>();
        Map<String, GroupApi> localWildCardHashMap = new HashMap<>();
        Map<String, GroupApi> namespaceMapHashMap = new HashMap<>();

        for (GroupApi groupApi : groupApiList) {
            String path = groupApi.getPath();
            // A path is treated as a wildcard only when it holds both "{" and "}". Otherwise it is
            // stored under exact keys and, if present, under its path mapping.
            if (path.contains("{") && path.contains("}")) {
                localWildCardHashMap.put(buildApiPathKey(groupApi), groupApi);
                localWildCardHashMap.put(buildUnitApiPathKey(groupApi), groupApi);

                if (StringUtils.isNotEmpty(groupApi.getPathMapping())
                        && groupApi.getPathMapping().contains("{")
                        && groupApi.getPathMapping().contains("}")) {
                    localWildCardHashMap.put(buildApiPathMappingKey(groupApi), groupApi);
                    localWildCardHashMap.put(buildUnitApiPathKey(groupApi), groupApi);
                }
            } else {
                apiMap.put(buildApiPathKey(groupApi), groupApi);
                apiMap.put(buildUnitApiPathKey(groupApi), groupApi);

                if (StringUtils.isNotEmpty(groupApi.getPathMapping())) {
                    mappingMap.put(buildApiPathMappingKey(groupApi), groupApi);
                }
            }
            // With several APIs in one namespace, the last one in the list wins.
            namespaceMapHashMap.put(groupApi.getNamespaceName(), groupApi);
        }
        // Cleared only after the new maps are built, then re-initialised once per API in list
        // order.
        RpcClientManager.getInstance().clear();
        for (GroupApi groupApi : groupApiList) {
            RpcClientManager.getInstance().initRpcClientConfig(groupApi);
        }

        apiConcurrentHashMap.putAll(apiMap);
        mappingConcurrentHashMap.putAll(mappingMap);
        wildCardHashMap.putAll(localWildCardHashMap);
        namespaceMap.putAll(namespaceMapHashMap);

        apiConcurrentHashMap.keySet().retainAll(apiMap.keySet());
        mappingConcurrentHashMap.keySet().retainAll(mappingMap.keySet());
        wildCardHashMap.keySet().retainAll(localWildCardHashMap.keySet());
        namespaceMap.keySet().retainAll(namespaceMapHashMap.keySet());

        // Runs only when a Spring client factory is registered. Mapping-only entries are not in
        // the service set, which includes only APIs in the exact and wildcard maps.
        if (null != SingleSpringClientFactoryUtil.getInstance().getFactory()) {
            logger.info("eager-load start");
            SpringClientFactory factory = SingleSpringClientFactoryUtil.getInstance().getFactory();
            HashSet<String> set = new HashSet<>();
            localWildCardHashMap.forEach((key, api) -> {
                // Entries are "namespaceId/serviceName" and are de-duplicated, because each API is
                // stored under several keys.
                set.add(api.getNamespaceId() + "/" + api.getServiceName());
            });
            apiMap.forEach((key, api) -> {
                set.add(api.getNamespaceId() + "/" + api.getServiceName());
            });
            logger.info("eager-load service list: {}", set);
            set.stream().forEach(
                    service -> {
                        // The lookup is made for its effect: SpringClientFactory builds the named
                        // client context and its server list on first request.
                        ServerList instance = factory.getInstance(service, ServerList.class);
                    }
            );
            logger.info("eager-load end");
        }
    }

    @Override
    protected void startSyncTask() {
        // First run after one second, then one second after each load() returns. Since load()
        // long-polls Consul, the real interval is mostly the wait. Catching Throwable keeps one
        // failure from cancelling later runs, which a ScheduledExecutorService does after an
        // uncaught exception.
        this.executorService.scheduleWithFixedDelay(() -> {
            try {
                this.load();
            } catch (Throwable t) {
                logger.error("[tsf-gateway] scheduleTask load groupApi data occur error.", t);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }


    /**
     * EXTERNAL APIs are keyed on their raw path. Other APIs get /namespace/service in front: GET,
     * g1, namespace n, service s, path /a gives GET|g1|/n/s/a.
     */
    private String buildApiPathKey(GroupApi api) {
        if (ApiType.EXTERNAL.equals(ApiType.getApiType(api.getApiType()))) {
            return String.format("%s|%s|%s", api.getMethod(), api.getGroupId(), api.getPath());
        }
        return String.format("%s|%s|/%s/%s%s", api.getMethod(), api.getGroupId(), api.getNamespaceName(), api.getServiceName(), api.getPath());
    }

    /**
     * The same API keyed by service only: the example above gives GET|g1|/s/a.
     */
    private String buildUnitApiPathKey(GroupApi api) {
        return String.format("%s|%s|/%s%s", api.getMethod(), api.getGroupId(), api.getServiceName(), api.getPath());
    }

    /**
     * Keyed on the mapped path instead of the path, e.g. GET|g1|/alias for a pathMapping of
     * /alias.
     */
    private String buildApiPathMappingKey(GroupApi api) {
        return String.format("%s|%s|%s", api.getMethod(), api.getGroupId(), api.getPathMapping());
    }

}
