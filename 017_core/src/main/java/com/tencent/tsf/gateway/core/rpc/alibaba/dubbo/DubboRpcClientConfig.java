/*
 * Holds one process-wide cache of Dubbo generic ReferenceConfig objects keyed by API id, along
 * with the shared application and registry settings they use. initRpcClient sets up those settings
 * once. It then returns a cached reference that already names an interface, or builds one from the
 * API's service name and rpcExt JSON. A cache miss loads a blank placeholder, so callers test
 * getInterface to tell built references from placeholders. Every entry that leaves the cache,
 * whether through eviction, replacement, invalidate or clear, is destroyed by the removal
 * listener.
 */
package com.tencent.tsf.gateway.core.rpc.alibaba.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.tencent.tsf.gateway.core.exception.TsfGatewayError;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.model.GroupApi;
import com.tencent.tsf.gateway.core.rpc.RpcClientConfig;
import com.tencent.tsf.gateway.core.util.GsonUtils;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DubboRpcClientConfig implements RpcClientConfig<ReferenceConfig<GenericService>> {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set only after init completes, so later calls can skip the lock.
     */
    private final AtomicBoolean initialize = new AtomicBoolean(false);

    /**
     * Created once by init and shared by every reference built afterwards.
     */
    private ApplicationConfig applicationConfig;
    private RegistryConfig registryConfig;

    /**
     * Keys are API ids, the same key genericInvoker passes to get, so the two must stay in step.
     */
    public static final KeyGenerator<GroupApi> DEFAULT_KEY_GENERATOR =
            groupApi -> groupApi.getApiId();

    private final int maxCount = 50000;

    /**
     * weigh() gives each key the weight 1, so maximumWeight bounds the count of keys.
     */
    private final LoadingCache<String, ReferenceConfig<GenericService>> cache =
            CacheBuilder.newBuilder()
                    // 设置缓存中最多可以存放的key。
                    .maximumWeight(maxCount)
                    // 设置每个key所占用的权重
                    .weigher((key, config) -> weigh((String) key, (ReferenceConfig) config))
                    .removalListener(
                            notification -> {
                                // Fires for replaced entries too, so putting a built reference
                                // over a placeholder destroys the placeholder.
                                final ReferenceConfig config = (ReferenceConfig) notification.getValue();
                                if (config != null) {
                                    config.destroy();
                                }
                            })
                    .build(
                            new CacheLoader<String, ReferenceConfig<GenericService>>() {
                                @Override
                                public ReferenceConfig<GenericService> load(final String key) {
                                    // A blank placeholder with no interface; because it is
                                    // non-null, LoadingCache.get does not fail on a miss.
                                    return new ReferenceConfig<>();
                                }
                            });

    private int getSize() {
        return (int) cache.size();
    }

    private DubboRpcClientConfig() {
    }

    public static DubboRpcClientConfig getInstance() {
        return DubboRpcClientConfigInstance.INSTANCE;
    }

    /**
     * static inner class
     */
    static class DubboRpcClientConfigInstance {
        static final DubboRpcClientConfig INSTANCE = new DubboRpcClientConfig();
    }


    @Override
    public String getName() {
        return Constants.DUBBO;
    }

    @Override
    public ReferenceConfig<GenericService> initRpcClient(final GroupApi groupApi) {
        // Double-checked: the first flag read avoids the lock once the flag is set, and the second
        // read inside the lock stops two threads from both running init.
        if (!initialize.get()) {
            synchronized (this) {
                if (!initialize.get()) {
                    init();
                    initialize.set(true);
                }
            }
        }
        ReferenceConfig<GenericService> referenceConfig = null;
        try {
            // This get inserts a placeholder for a missing key; a load failure is only logged, and
            // the method falls through to building.
            referenceConfig = cache.get(DEFAULT_KEY_GENERATOR.generateKey(groupApi));
        } catch (ExecutionException e) {
            logger.error("init dubbo referenceConfig ex:{}", e.getMessage());
        }

        if (referenceConfig != null && StringUtils.isNoneBlank(referenceConfig.getInterface())) {
            return referenceConfig;
        }

        // Building happens under the instance lock. The re-check finds a reference that another
        // thread built while this one waited, so one API ends up with one built reference.
        synchronized (this) {
            referenceConfig = cache.getIfPresent(DEFAULT_KEY_GENERATOR.generateKey(groupApi));
            if (referenceConfig != null && StringUtils.isNoneBlank(referenceConfig.getInterface())) {
                return referenceConfig;
            }
            return buildReferenceConfig(groupApi);
        }
    }

    @Override
    public void clear() {
        // Called by RpcClientManager.clear; it destroys every cached reference but keeps the
        // application and registry configs and the initialize flag.
        invalidateAll();
    }

    /**
     * initialize
     */
    private void init() {
        // The null checks make init idempotent; only the first call creates each config.
        if (applicationConfig == null) {
            applicationConfig = new ApplicationConfig(DubboRegisterConfig.INSTANCE.getApplicationName());
            applicationConfig.setQosEnable(false);
        }

        if (registryConfig == null) {
            registryConfig = new RegistryConfig();
            registryConfig.setId("consul");
            registryConfig.setParameters(DubboRegisterConfig.INSTANCE.getParameters());
            registryConfig.setAddress(DubboRegisterConfig.INSTANCE.getRegisterAddress());
            // The registry reaches each reference through the application config, which every
            // reference receives in setApplication.
            applicationConfig.setRegistry(registryConfig);
        }
    }

    /**
     * build reference config
     *
     * @param groupApi group api
     * @return reference config
     */
    private ReferenceConfig<GenericService> buildReferenceConfig(final GroupApi groupApi) {

        final ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
        // 声明为泛化接口
        reference.setGeneric(true);
        // All references share this one application config, so init must run before any reference
        // is built.
        reference.setApplication(applicationConfig);
        // 接口 默认为服务名称
        reference.setInterface(groupApi.getServiceName());
        reference.setProtocol("dubbo");
        // check is false, so building does not fail when no provider is available yet.
        reference.setCheck(false);
        reference.setOwner(groupApi.getNamespaceId());

        // 解析rpc信息
        final String rpcExt = groupApi.getRpcExt();
        // Fields present in rpcExt override the defaults above. A null parse result, for example
        // from a null rpcExt, skips all of them and leaves rpcExtObj unset.
        DubboParamExtInfo dubboParamExtInfo = GsonUtils.getInstance().fromJson(rpcExt, DubboParamExtInfo.class);
        if (Objects.nonNull(dubboParamExtInfo)) {
            if (StringUtils.isNotEmpty(dubboParamExtInfo.getInterfaceName())) {
                reference.setInterface(dubboParamExtInfo.getInterfaceName());
            }
            if (StringUtils.isNoneBlank(dubboParamExtInfo.getVersion())) {
                reference.setVersion(dubboParamExtInfo.getVersion());
            }
            if (StringUtils.isNoneBlank(dubboParamExtInfo.getGroup())) {
                reference.setGroup(dubboParamExtInfo.getGroup());
            }
            if (StringUtils.isNoneBlank(dubboParamExtInfo.getLoadbalance())) {
                String loadBalance = dubboParamExtInfo.getLoadbalance();
                reference.setLoadbalance(buildLoadBalanceName(loadBalance));
            }
            if (StringUtils.isNoneBlank(dubboParamExtInfo.getUrl())) {
                reference.setUrl(dubboParamExtInfo.getUrl());
            }
            // Example: an rpcExt timeout of 3000 and an API timeout of 5000 give 5000; an API
            // timeout of 0 or null keeps 3000.
            Optional.ofNullable(dubboParamExtInfo.getTimeout()).ifPresent(reference::setTimeout);
            Integer timeout = groupApi.getTimeout();
            if (timeout != null && timeout > 0) {
                // api中配置了超时时间，使用api中的超时时间
                reference.setTimeout(timeout);
            }
            Optional.ofNullable(dubboParamExtInfo.getRetries()).ifPresent(reference::setRetries);
            // Stored on the API so that genericInvoker can read the method name and parameter
            // types.
            groupApi.setRpcExtObj(dubboParamExtInfo);
        }
        try {
            //服务引用
            final Object obj = reference.get();
            if (obj != null) {
                cache.put(DEFAULT_KEY_GENERATOR.generateKey(groupApi), reference);
            }
        } catch (final Exception e) {
            logger.error("init alibaba dubbo refernce ex:{}", e.getMessage());
        }
        return reference;
    }

    private String buildLoadBalanceName(final String loadBalance) {
        // Both the HASH enum name and the literal consistenthash map to consistenthash, and the
        // ROUND_ROBIN name maps to roundrobin; any other value passes through as given.
        if (LoadBalanceEnum.HASH.getName().equals(loadBalance) || "consistenthash".equals(loadBalance)) {
            return "consistenthash";
        } else if (LoadBalanceEnum.ROUND_ROBIN.getName().equals(loadBalance)) {
            return "roundrobin";
        }
        return loadBalance;
    }


    /**
     * 清除指定apiId的缓存
     *
     * @param id apiId
     */
    public void invalidate(final String id) {
        // The removal listener destroys the invalidated reference.
        cache.invalidate(id);
    }

    /**
     * 清除所有缓存
     */
    private void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * 获取Dubbo服务对象
     *
     * @param id  key
     * @param <T> 对象类型
     * @return 缓存中的ReferenceConfig
     */
    @SuppressWarnings("unchecked")
    public <T> ReferenceConfig<T> get(final String id) {
        try {
            // A missing id loads a placeholder instead of returning null; loader failures become
            // an internal gateway error.
            return (ReferenceConfig<T>) cache.get(id);
        } catch (Throwable t) {
            logger.error("[tsf-gateway] dubbo invoke, get ReferenceConfig occur exception.", t);
            throw new TsfGatewayException(TsfGatewayError.GATEWAY_INTERNAL_ERROR, "get dubbo referenceConfig");
        }
    }

    /**
     * 权重计算方法，每个元素的权重为1，最多缓存maxCount个元素。
     *
     * @param key 缓存key
     * @param config 缓存value
     * @return 1
     */
    private int weigh(final String key, final ReferenceConfig config) {
        return 1;
    }

    /**
     * Deserialized by Gson from the API's rpcExt string; parameterTypes stays a single string for
     * the parameter resolver to parse.
     */
    public static class DubboParamExtInfo {
        private String interfaceName;
        private String methodName;

        private String parameterTypes;
        private String group;

        private String version;
        private String loadbalance;

        private Integer retries;
        private Integer timeout;
        private String url;

        public String getGroup() {
            return group;
        }

        public void setGroup(final String group) {
            this.group = group;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(final String version) {
            this.version = version;
        }

        public String getLoadbalance() {
            return loadbalance;
        }

        public void setLoadbalance(final String loadbalance) {
            this.loadbalance = loadbalance;
        }

        public Integer getRetries() {
            return retries;
        }

        public void setRetries(final Integer retries) {
            this.retries = retries;
        }

        public Integer getTimeout() {
            return timeout;
        }

        public void setTimeout(final Integer timeout) {
            this.timeout = timeout;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(final String url) {
            this.url = url;
        }

        public String getParameterTypes() {
            return parameterTypes;
        }

        public void setParameterTypes(final String parameterTypes) {
            this.parameterTypes = parameterTypes;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(final String methodName) {
            this.methodName = methodName;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public void setInterfaceName(final String interfaceName) {
            this.interfaceName = interfaceName;
        }
    }

    /**
     * 缓存的Key生产器
     */
    public interface KeyGenerator<T extends Object> {

        /**
         * @param input api
         * @return cache key
         */
        String generateKey(final T input);
    }
}
