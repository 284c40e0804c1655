package com.tencent.tsf.discovery.cache;

import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.util.ExecutorServiceUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-service file cache over ConsulDiscoveryCacheHelper, controlled by
 * TsfDiscoveryCacheProperties. saveCache writes only when the cache is enabled: inline in sync
 * mode, otherwise on the shared ExecutorServiceUtils executor. loadCache reads only when enabled,
 * and for ConsulDiscoveryCacheRawResponse it rejects and deletes entries that have no update time
 * or are older than the expiration time. File names are built from the configured path, the
 * service id normalized by DiscoveryEventCollector.normalizeForDns, and ".cache".
 */
public class TsfDiscoveryCacheClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfDiscoveryCacheClient.class);

    private TsfDiscoveryCacheProperties cacheProperties;

    public TsfDiscoveryCacheClient(TsfDiscoveryCacheProperties cacheProperties) {
        this.cacheProperties = cacheProperties;
    }

    public void saveCache(String serviceId, Object obj) {
        if(cacheProperties.isEnabled()) {
            if(cacheProperties.isSync()) {
                saveCacheInternal(serviceId, obj);
            } else {
                saveCacheAsync(serviceId, obj);
            }
        }
    }

    /**
     * Does not check isEnabled. obj is serialized when the task runs, not when it is submitted, so
     * later changes to obj can reach the file.
     */
    public void saveCacheAsync(String serviceId, Object obj) {
        ExecutorServiceUtils.EXECUTOR_SERVICE.submit(() -> saveCacheInternal(serviceId, obj));
    }

    private void saveCacheInternal(String serviceId, Object obj) {
        String filename = getFilename(serviceId);
        ConsulDiscoveryCacheHelper.saveCacheJson(filename, obj);
    }

    public ConsulDiscoveryCacheRawResponse loadCache(String serviceId) {
        ConsulDiscoveryCacheRawResponse cacheRawResponse = loadCache(serviceId, ConsulDiscoveryCacheRawResponse.class);
        if(cacheRawResponse == null) {
            return null;
        }
        if(cacheRawResponse.getUpdateTime() == null) {
            logger.warn("[clearCache] cacheRawResponse.getUpdateTime() is null, serviceId: {}", serviceId);
            clearCache(serviceId);
            return null;
        }
        long currentTime = System.currentTimeMillis();
        // With updateTime 1000, now 6000 and expirationTime 4000, the age is 5000 > 4000, so the
        // entry is cleared and null returned. An age exactly equal to the expiration time is kept.
        if(currentTime - cacheRawResponse.getUpdateTime() > cacheProperties.getExpirationTime()) {
            logger.warn("[clearCache] cacheRawResponse.getUpdateTime() is {}, currentTime: {}, expirationTime: {}, serviceId:{}",
                    cacheRawResponse.getUpdateTime(), currentTime, cacheProperties.getExpirationTime(), serviceId);
            cacheRawResponse = null;
            clearCache(serviceId);
        }
        return cacheRawResponse;
    }

    /**
     * Returns null when the cache is disabled, the file is missing, or it cannot be parsed.
     */
    public <T> T loadCache(String serviceId, Class<T> tClass) {
        if(cacheProperties.isEnabled()) {
            String filename = getFilename(serviceId);
            return ConsulDiscoveryCacheHelper.loadCacheJson(filename, tClass);
        }
        return null;
    }

    private String getFilename(String serviceId) {
        StringBuilder filePath = new StringBuilder(cacheProperties.getFilePath());
        // The separator is not doubled: filePath "/data/cache" and id "svc" give "/data/cache/" +
        // normalizeForDns("svc") + ".cache".
        if(!filePath.toString().endsWith(File.separator)) {
            filePath.append(File.separator);
        }
        return filePath.append(DiscoveryEventCollector.normalizeForDns(serviceId)).append(".cache").toString();
    }

    /**
     * Deletes the file whether or not the cache is enabled.
     */
    public void clearCache(String serviceId) {
        String filename = getFilename(serviceId);
        ConsulDiscoveryCacheHelper.cleanCacheJson(filename);
    }

}
