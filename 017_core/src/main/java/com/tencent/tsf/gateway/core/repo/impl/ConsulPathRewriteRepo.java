/*
 * Holds the path rewrite rules as one list sorted by order, and replaces it as a whole on each
 * update. saveAsFile parses a PathRewriteResult, passes the bytes to writeLocalRepo, sorts the
 * rules and publishes them. loadLocalCache publishes the rules read back from readLocalRepo.
 * startSyncTask calls the inherited load() each second, and destroy stops the scheduler and drops
 * the list. The list is per instance, not static.
 */
package com.tencent.tsf.gateway.core.repo.impl;

import com.tencent.tsf.gateway.core.GatewayConfig;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.PathRewrite;
import com.tencent.tsf.gateway.core.model.PathRewriteResult;
import com.tencent.tsf.gateway.core.repo.AbstractConsulRepo;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.tsf.core.util.NamedThreadFactory;

public class ConsulPathRewriteRepo extends AbstractConsulRepo<PathRewriteResult> {

    private static final Logger logger = LoggerFactory.getLogger(ConsulPathRewriteRepo.class);

    /**
     * This list is swapped as a whole, never edited in place, so a caller keeps a complete list.
     * It is null before the first load and after destroy.
     */
    private List<PathRewrite> pathRewrites;

    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("rewrite"));

    public ConsulPathRewriteRepo(GatewayConfig gatewayConfig) {
        super(gatewayConfig);
    }

    /**
     * Returns the stored list itself rather than a copy, so any change a caller makes is seen by
     * all later callers.
     */
    public List<PathRewrite> getPathRewrites() {
        return pathRewrites;
    }

    @Override
    protected String getRepoName() {
        return "rewrite";
    }

    @Override
    protected String getFileName() {
        return "rewrite.json";
    }

    @Override
    protected Class<PathRewriteResult> repoResultClazz() {
        return PathRewriteResult.class;
    }

    @Override
    protected void saveAsFile(byte[] bytes) {
        PathRewriteResult pathRewriteRs;
        try {
            // Parsing precedes writeLocalRepo, so bytes that fail to parse raise
            // GATEWAY_SERIALIZE_ERROR and are not written.
            pathRewriteRs = JacksonSerializer.serializer.deserialize(new String(bytes, "utf-8"), PathRewriteResult.class);
        } catch (Throwable t) {
            logger.error("[tsf-msgw] json serialize data to group occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_SERIALIZE_ERROR, "序列化异常");
        }
        try {
            writeLocalRepo(bytes);
            // A payload without a result list is still written, but the previously published rules
            // stay in effect.
            if (pathRewriteRs == null || pathRewriteRs.getResult() == null) {
                return ;
            }
            List<PathRewrite> pathRewriteList = pathRewriteRs.getResult();
            // Sorting happens before assignment, so getPathRewrites never returns an unsorted
            // list. Orders 3, 1, 2 become 1, 2, 3.
            pathRewriteList.sort(Comparator.comparing(PathRewrite::getOrder));
            pathRewrites = pathRewriteList;
        } catch (Throwable t) {
            logger.error("[tsf-msgw] read group info from file occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_FILE_ERROR);
        }
    }

    @Override
    public void destroy() {
        try {
            executorService.shutdown();
            pathRewrites = null;
        } catch(Throwable t) {
            logger.warn("[tsf-msgw] destroy schedule thread pool for group task occur "
                    + "exception when process exit. msg:{}", t.getMessage());
        }
    }

    @Override
    public void loadLocalCache() {
        PathRewriteResult pathRewriteResult = readLocalRepo();
        // If nothing is read, the current rules are kept.
        if (pathRewriteResult == null) {
            return ;
        }
        // The list from the local file is sorted the same way saveAsFile sorts before it is published.
        List<PathRewrite> localList = pathRewriteResult.getResult();
        if (localList != null) {
            // Rules whose order is null are placed after every rule that has an order.
            localList.sort(Comparator.comparing(PathRewrite::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        pathRewrites = localList;
    }

    @Override
    protected void startSyncTask() {
        // The task runs after one second, then every second. The catch keeps a failing load() from
        // cancelling later runs.
        executorService.scheduleAtFixedRate(() -> {
                try {
                    load();
                } catch (Throwable t) {
                    logger.error("[tsf-msgw] scheduleTask load groupApi data occur error. msg:{}", t.getMessage());
                }
        }, 1, 1, TimeUnit.SECONDS);
    }

}
