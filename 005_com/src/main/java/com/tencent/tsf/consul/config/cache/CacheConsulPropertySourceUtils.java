/*
 * Rebuilds a live ConsulPropertySource from a cached one. It creates a new source for the given
 * context, client and settings, then copies the cached properties and initial index onto it.
 */
package com.tencent.tsf.consul.config.cache;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.config.ConsulConfigProperties;
import com.tencent.tsf.consul.config.ConsulPropertySource;

/**
 * 缓存文件管理工具类
 *
 */
public class CacheConsulPropertySourceUtils {

    public static ConsulPropertySource toConsulPropertySource(CacheConsulPropertySource cacheConsulPropertySource, String context,
                                                              TsfConsulClient source, ConsulConfigProperties configProperties){
        // The context, client and settings come from the caller, not from the cache object.
        ConsulPropertySource consulPropertySource = new ConsulPropertySource(context, source, configProperties);
        consulPropertySource.setProperties(cacheConsulPropertySource.getProperties());
        consulPropertySource.setInitialIndex(cacheConsulPropertySource.getInitialIndex());
        return consulPropertySource;
    }

}
