/*
 * Resolves a request to a GroupApi by matching it against wildcard path rules. Each rule becomes
 * an Ant-style pattern of the form method|groupId|/namespace/service plus the wildcard path,
 * stored in pathWildcardHashMap. getGroupApiFromWildcardPath builds a key of the same shape from
 * the request. It checks the apiHashMap cache of earlier matches and otherwise scans the patterns.
 * Each refresh replaces the patterns, clears the cache and bumps cacheGeneration under the
 * apiHashMap lock, so a lookup that overlaps a refresh does not cache a stale answer.
 * startSyncTask calls load() each second, and destroy stops the scheduler.
 */
package com.tencent.tsf.gateway.core.repo.impl;

import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.model.GroupApiMatchResult;
import com.tencent.tsf.gateway.core.model.PathWildcardResult;
import com.tencent.tsf.gateway.core.model.PathWildcardRule;
import com.tencent.tsf.gateway.core.repo.AbstractConsulRepo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.NamedThreadFactory;
import org.springframework.util.AntPathMatcher;

public class ConsulPathWildcardRepo extends AbstractConsulRepo<PathWildcardResult> {

    private static final Logger logger = LoggerFactory.getLogger(ConsulPathWildcardRepo.class);

    /**
     * This is the list last passed to refreshPathWildcardMap. Matching does not read it; matching
     * uses pathWildcardHashMap.
     */
    private List<PathWildcardRule> pathWildcardRules;

    /**
     * Caches successful match results by request key and is shared by all instances. Its monitor
     * also guards pattern replacement and cacheGeneration.
     */
    private static final ConcurrentHashMap<String, GroupApiMatchResult> apiHashMap = new ConcurrentHashMap<String, GroupApiMatchResult>();
    /**
     * Maps each pattern built by buildApiPathKey to the rule it came from.
     */
    private static final ConcurrentHashMap<String, PathWildcardRule> pathWildcardHashMap = new ConcurrentHashMap<String, PathWildcardRule>();
    /**
     * Bumped under the apiHashMap lock whenever the patterns are replaced.
     */
    private static volatile long cacheGeneration;


    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("wildcard"));

    /**
     * Spring工具类，支持通配符路径匹配。
     */
    private AntPathMatcher antPathMatcher = new org.springframework.util.AntPathMatcher();

    public ConsulPathWildcardRepo(GatewayConfig gatewayConfig) {
        super(gatewayConfig);
    }

    public List<PathWildcardRule> getPathWildcardRules() {
        return pathWildcardRules;
    }

    @Override
    protected String getRepoName() {
        return "wildcard";
    }

    @Override
    protected String getFileName() {
        return "wildcard.json";
    }

    @Override
    protected Class<PathWildcardResult> repoResultClazz() {
        return PathWildcardResult.class;
    }

    /**
     * The API id is taken from the rule's wildcard id. The path is the request path with its
     * namespace and service segments removed.
     */
    private GroupApi transformToGroupApi(PathWildcardRule rule, String requestPath) {
        String requestApiPath = getApiPath(requestPath);
        GroupApi groupApi = new GroupApi();
        groupApi.setGroupId(rule.getGroupId());
        groupApi.setApiId(rule.getWildCardId());
        groupApi.setPath(requestApiPath);
        groupApi.setMethod(rule.getMethod());
        groupApi.setServiceName(rule.getServiceName());
        groupApi.setNamespaceId(rule.getNamespaceId());
        groupApi.setNamespaceName(rule.getNamespaceName());
        groupApi.setTimeout(rule.getTimeout());
        return groupApi;
    }

    private static String getApiPath(String path) {
        // For example, "/ns/svc/api/x" splits into "", "ns", "svc", "api", "x".
        String[] pathSegments = path.split("/");
        // The offset is 0+1 + 2+1 + 3+1 = 8, so the result is "/" + "api/x". The path needs the
        // "/namespace/service/" prefix; otherwise the indexing throws.
        int startIndex = pathSegments[0].length() + 1 + pathSegments[1].length() + 1 + pathSegments[2].length() + 1;
        return "/" + path.substring(startIndex);
    }

    public GroupApiMatchResult getGroupApiFromWildcardPath(String traceId, String method, String path, String apiGrpId) {
        if (logger.isDebugEnabled()) {
            logger.debug("[tsf-gateway][" + traceId + "] getGroupApiFromWildcardPath: request method: {}, path: {}, apiGrpId {}", method, path, apiGrpId);
        }

        GroupApiMatchResult matchResult = new GroupApiMatchResult();

        // The key looks like "GET|grp1|/ns/svc/api/x", which has the same shape as the patterns
        // from buildApiPathKey.
        String key = String.format("%s|%s|%s", method, apiGrpId, path);
        if (logger.isDebugEnabled()) {
            logger.debug("[tsf-gateway][" + traceId + "] key: {}", key);
        }
        // Only matches are cached, so a path that matches no rule is rescanned on every call.
        GroupApiMatchResult apiMatchResult = apiHashMap.get(key);
        if (apiMatchResult != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("[tsf-gateway][" + traceId + "] matched from apiHashMap, matchResult: {}", apiMatchResult);
            }
            return apiMatchResult;
        }

        // The generation is captured before the scan. If a refresh bumps it meanwhile, this result
        // came from old patterns and is not stored.
        long generation = cacheGeneration;
        // 遍历通配符请求路径数据。
        for (Map.Entry<String, PathWildcardRule> e : pathWildcardHashMap.entrySet()) {
            String wildcardRule = e.getKey();
            // 匹配当前的请求路径是否符合通配符路径规则。
            boolean matched = antPathMatcher.match(wildcardRule, key);
            if (!matched) {
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("[tsf-gateway][" + traceId + "] matched from pathWildcardHashMap.");
            }

            PathWildcardRule rule = e.getValue();
            GroupApi groupApi = transformToGroupApi(rule, path);
            matchResult.setGroupApi(groupApi);
            matchResult.setWildcardPath(true);

            // 匹配成功后，将路径缓存起来，方便快速检索。
            synchronized (apiHashMap) {
                // The check and the put share the lock used by refreshes, so a clear cannot slip
                // in between them.
                if (generation == cacheGeneration) {
                    apiHashMap.put(key, matchResult);
                }
            }
            break;
        }

        // With no match, this returns a fresh, uncached result on which this method set no
        // GroupApi.
        return matchResult;
    }

    /**
     * 构造由请求方法、分组ID和路径通配符组成的路径通配符模式。

     * @param rule 路径通配规则。
     * @return 相应的路径通配规则模式。
     */
    private String buildApiPathKey(PathWildcardRule rule) {
        return String.format("%s|%s|/%s/%s%s",
                rule.getMethod(),
                rule.getGroupId(),
                rule.getNamespaceName(),
                rule.getServiceName(),
                rule.getWildCardPath());
    }

    private void refreshPathWildcardMap(List<PathWildcardRule> pathWildcardRules) {
        this.pathWildcardRules = pathWildcardRules;
        logger.debug("[tsf-gateway] start to refreshPathWildcardMap [{}]", pathWildcardRules);
        if (pathWildcardRules == null || pathWildcardRules.size() == 0) {
            // The patterns, the cache and the generation change together, so no lookup can cache a
            // result from the patterns being removed.
            synchronized (apiHashMap) {
                pathWildcardHashMap.clear();
                apiHashMap.clear();
                cacheGeneration++;
            }
            return;
        }

        // A later rule with the same pattern replaces an earlier one.
        HashedMap map = new HashedMap();

        for (PathWildcardRule rule : pathWildcardRules) {
            String key = buildApiPathKey(rule);
            // 以实际的路径规则作为索引。
            map.put(key, rule);
        }
        synchronized (apiHashMap) {
            // Adding before pruning keeps unchanged patterns matchable throughout. Cached results
            // are dropped because they may point to replaced rules.
            pathWildcardHashMap.putAll(map);
            pathWildcardHashMap.keySet().retainAll(map.keySet());
            apiHashMap.clear();
            cacheGeneration++;
        }
    }

    @Override
    protected void saveAsFile(byte[] bytes) {
        PathWildcardResult pathWildcardResult;
        try {
            // Parsing comes before writeLocalRepo, so unparsable bytes raise
            // GATEWAY_SERIALIZE_ERROR and are not written.
            pathWildcardResult = JacksonSerializer.serializer.deserialize(new String(bytes, "utf-8"), PathWildcardResult.class);
        } catch (Throwable t) {
            logger.error("[tsf-msgw] json serialize data to group occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_SERIALIZE_ERROR, "序列化异常");
        }
        try {
            writeLocalRepo(bytes);
            refreshPathWildcardMap(pathWildcardResult.getResult());
        } catch (Throwable t) {
            logger.error("[tsf-msgw] read group info from file occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR);
        }
    }

    /**
     * 停止定时加载通配符路径规则数据任务，清空规则列表。
     */
    @Override
    public void destroy() {
        try {
            executorService.shutdown();
            pathWildcardRules = null;
        } catch(Throwable t) {
            logger.warn("[tsf-msgw] destroy schedule thread pool for group task occur "
                    + "exception when process exit. msg:{}", t.getMessage());
        }
    }

    @Override
    public void loadLocalCache() {
        PathWildcardResult pathWildcardResult = readLocalRepo();
        // A null read leaves the current patterns and cache untouched.
        if (pathWildcardResult == null) {
            return ;
        }
        refreshPathWildcardMap(pathWildcardResult.getResult());
    }

    @Override
    protected void startSyncTask() {
        // The task runs after one second, then every second. The catch stops one failed load()
        // from ending the schedule.
        executorService.scheduleAtFixedRate(() -> {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("[tsf-gateway] startSyncTask, start to load().");
                    }
                    load();
                } catch (Throwable t) {
                    logger.error("[tsf-msgw] scheduleTask load groupApi data occur error. msg:{}", t.getMessage());
                }
        }, 1, 1, TimeUnit.SECONDS);
    }
}
