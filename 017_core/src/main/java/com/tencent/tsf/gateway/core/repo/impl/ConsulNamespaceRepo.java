/*
 * Keeps a static index of namespaces keyed by namespace name, which request code reads through
 * getNamespace. saveAsFile parses a NamespaceResult payload, passes the raw bytes to
 * writeLocalRepo, then replaces the index. loadLocalCache rebuilds the index from readLocalRepo.
 * startSyncTask calls the inherited load() every second on one thread, and destroy stops that
 * thread and clears the index.
 */
package com.tencent.tsf.gateway.core.repo.impl;

import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.Namespace;
import com.tencent.tsf.gateway.core.model.NamespaceResult;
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

public class ConsulNamespaceRepo extends AbstractConsulRepo<NamespaceResult> {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * This map is static, so all instances share one namespace index. It is concurrent because the
     * scheduler thread refreshes it while request threads read it.
     */
    private static final ConcurrentHashMap<String, Namespace> namespaceMap = new ConcurrentHashMap<String, Namespace>();


    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("ns"));


    public ConsulNamespaceRepo(GatewayConfig gatewayConfig) {
        super(gatewayConfig);
    }

    @Override
    protected String getRepoName() {
        return "namespace";
    }

    @Override
    protected String getFileName() {
        return "namespace.json";
    }

    /**
     * Returns null for an unknown name. A null name throws NullPointerException, because
     * ConcurrentHashMap does not accept null keys.
     */
    public Namespace getNamespace(String namespaceName) {
        return namespaceMap.get(namespaceName);
    }

    @Override
    protected Class<NamespaceResult> repoResultClazz() {
        return NamespaceResult.class;
    }

    @Override
    protected void saveAsFile(byte[] bytes) {
        NamespaceResult namespaceResult = null;
        try {
            // Parsing happens before writeLocalRepo, so malformed bytes raise
            // GATEWAY_SERIALIZE_ERROR without being written.
            namespaceResult = JacksonSerializer.serializer.deserialize(new String(bytes, "utf-8"), NamespaceResult.class);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] json serialize data to namespace occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_SERIALIZE_ERROR, "序列化异常");
        }

        try {
            writeLocalRepo(bytes);
            List<Namespace> namespaceList = namespaceResult.getResult();

            // An empty or missing list wipes every namespace rather than keeping the old ones.
            if (namespaceList == null || namespaceList.size() == 0) {
                namespaceMap.clear();
            } else {
                refreshNamespaceMap(namespaceList);
            }
        } catch (Throwable t) {
            logger.error("[tsf-gateway] read group info from file occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR);
        }
    }

    @Override
    public void destroy() {
        try {
            executorService.shutdown();
            namespaceMap.clear();
        } catch(Throwable t) {
            logger.warn("[tsf-gateway] destroy schedule thread pool for gateway task occur "
                    + "exception when process exit.", t.getMessage());
        }
    }

    @Override
    public void loadLocalCache() {
        NamespaceResult namespaceResult = readLocalRepo();
        // When nothing is read from the local repo, the existing index is kept.
        if (namespaceResult == null) {
            return ;
        }
        refreshNamespaceMap(namespaceResult.getResult());
    }

    private void refreshNamespaceMap(List<Namespace> namespaceList) {
        if (namespaceList == null || namespaceList.size() == 0) {
            namespaceMap.clear();
            return ;
        }

        // If a namespace name appears twice, the later entry overwrites the earlier one.
        Map<String, Namespace> currentMap = new HashMap<>();

        for (Namespace namespace : namespaceList) {
            currentMap.put(namespace.getNamespaceName(), namespace);
        }
        // New entries are added before stale keys are pruned, so a name in both the old and new
        // data stays readable throughout. For example, old {x, y} and new [y, z] become {x, y, z},
        // then {y, z}.
        namespaceMap.putAll(currentMap);
        namespaceMap.keySet().retainAll(currentMap.keySet());
    }

    @Override
    protected void startSyncTask() {
        // The task starts after one second and repeats every second. The Throwable is caught
        // because an uncaught exception would stop all further scheduled runs.
        executorService.scheduleAtFixedRate(() -> {
                    try {
                        load();
                    } catch (Throwable t) {
                        logger.error("[tsf-gateway] scheduleTask load groupApi data occur error.", t.getMessage());
                    }
                },
                1, 1, TimeUnit.SECONDS);
    }
}
