/*
 * Keeps a static in-memory index of groups keyed by group context, which request code reads
 * through getGroup. The index is rebuilt from GroupResult payloads in saveAsFile and from the
 * local repo in loadLocalCache. startSyncTask calls the inherited load() every second on a
 * single-thread scheduler, and destroy stops that scheduler and empties the index.
 */
package com.tencent.tsf.gateway.core.repo.impl;

import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Group;
import com.tencent.tsf.gateway.core.model.GroupResult;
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
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.NamedThreadFactory;

public class ConsulGroupRepo extends AbstractConsulRepo<GroupResult> {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * This field is static, so every instance shares it. It is concurrent because the scheduler
     * thread replaces entries while request threads read them.
     */
    private static final ConcurrentHashMap<String, Group> groupMap = new ConcurrentHashMap<String, Group>();


    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("group"));


    public ConsulGroupRepo(GatewayConfig gatewayConfig) {
        super(gatewayConfig);
    }

    @Override
    protected String getRepoName() {
        return "group";
    }

    /**
     * Returns null for a context that no loaded group carries. A null argument throws
     * NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public Group getGroup(String groupContext) {
        return groupMap.get(groupContext);
    }

    @Override
    protected void saveAsFile(byte[] bytes) {
        GroupResult groupResult = null;
        // Parsing comes before writeLocalRepo, so bytes that are not a valid GroupResult raise
        // GATEWAY_SERIALIZE_ERROR and are never written.
        try {
            groupResult = JacksonSerializer.serializer.deserialize(new String(bytes, "utf-8"), GroupResult.class);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] json serialize data to group occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_SERIALIZE_ERROR, "序列化异常");
        }
        try {
            writeLocalRepo(bytes);
            List<Group> groupList = groupResult.getResult();
            refreshGroupMap(groupList);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] read group info from file occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR);
        }
    }

    @Override
    public void destroy() {
        try {
            executorService.shutdown();
            groupMap.clear();
        } catch(Throwable t) {
            logger.warn("[tsf-gateway] destroy schedule thread pool for group task occur "
                    + "exception when process exit.", t.getMessage());
        }
    }

    @Override
    public void loadLocalCache() {
        GroupResult result = readLocalRepo();
        // A null read leaves the current index as it is instead of clearing it.
        if (result == null) {
            return ;
        }

        refreshGroupMap(result.getResult());
    }

    private void refreshGroupMap(List<Group> groupList) {

        if (groupList == null || groupList.size() == 0) {
            groupMap.clear();
            return ;
        }

        // The new index is built off to the side first. If a group context repeats, the last group
        // in the list wins.
        Map<String, Group> hashMap = new HashMap<>();
        for (Group group : groupList) {
            hashMap.put(group.getGroupContext(), group);
        }
        // Adding before pruning means a context present in both the old and new data is never
        // missing during the refresh. For example, old {a, b} and new [b, c] pass through {a, b,
        // c} and end as {b, c}.
        groupMap.putAll(hashMap);
        groupMap.keySet().retainAll(hashMap.keySet());
    }

    @Override
    protected void startSyncTask() {
        // The task first runs after one second, then every second. The catch keeps one failing
        // load() from ending the schedule, because ScheduledExecutorService suppresses later runs
        // of a task that throws.
        executorService.scheduleAtFixedRate(() -> {
                    try {
                        load();
                    } catch (Throwable t) {
                        logger.error("[tsf-gateway] scheduleTask load groupApi data occur error.", t.getMessage());
                    }
                },
                1, 1, TimeUnit.SECONDS);
    }

    @Override
    protected String getFileName() {
        return "group.json";
    }

    @Override
    protected Class<GroupResult> repoResultClazz() {
        return GroupResult.class;
    }
}
