/*
 * Builds the Ribbon server list for one service by merging instances from every delegate of a
 * composite discovery client, filtered by the configured subscribes. For the TSF delegate it
 * queries Consul's health endpoint directly. That query can be redirected to a unit gateway of
 * another TSF deployment, either through discovery or through fixed VIP addresses turned into
 * synthetic health entries. Responses with a passing instance are cached, and the cache is used on
 * errors or, with zero-instance protection, on empty results. Once a destination gateway is chosen
 * it is kept in destGatewayInfo for later calls, and initWithNiwsConfig must run first so
 * serviceId and nid are set.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.ConsulException;
import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.Check;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;
import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerList;
import com.netflix.loadbalancer.Server;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.cache.ConsulDiscoveryCacheRawResponse;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.event.DiscoveryErrorType;
import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.migration.ribbon.MigrationServer;
import com.tencent.tsf.util.TsfNetUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.composite.CompositeDiscoveryClient;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.gateway.model.TsfMultiCloudUnitInfo;
import org.springframework.tsf.core.gateway.model.TsfMultiCloudUnitInfo.TsfUnitGatewayConfig;
import org.springframework.tsf.core.unit.enums.UnitServiceAccessModeEnum;
import org.springframework.tsf.core.util.IPAddressUtil;
import org.springframework.tsf.core.util.TsfSpringContextAware;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.CollectionUtils;

/**
 * ConsulServer and MigrationServer objects are added to lists of T through unchecked casts, so T
 * must be a type both can be assigned to.
 */
public class TsfServerList<T extends Server> extends AbstractServerList<T> {
    private Logger logger = LoggerFactory.getLogger(TsfServerList.class);
    /**
     * Holds the last Consul index per thread, so each polling thread sends its own index on its
     * next query; other threads always send -1.
     */
    private ThreadLocal<Long> serversConsulIndexLocal = new ThreadLocal<Long>();
    /**
     * In milliseconds; used when the client config has no ServerListRefreshInterval.
     */
    private static final int DEFAULT_WATCH_TIMEOUT = 55 * 1000;
    /**
     * -1 marks the value as not yet loaded; getWatchTimeout fills it in on first use.
     */
    private long watchTimeout = -1;
    private final TsfConsulClient client;
    private final TsfDiscoveryProperties properties;
    private final IClientConfig clientConfig;
    private MigrationProperties migrationProperties;
    private DiscoveryClient discoveryClient;
    private final TsfDiscoveryCacheClient cacheClient;
    /**
     * Only threads whose names start with this prefix store and reuse a Consul index.
     */
    private final static String THREAD_PREFIX = "tsf-" + ConsulPollingServerListUpdater.SECOND_PREFIX;
    /**
     * Filled in by initWithNiwsConfig; nid stays null when the client name has no slash.
     */
    private String serviceId;
    private String nid;
    /**
     * Empty until a cross-deployment gateway is picked, then holds unitDestTsfId,
     * unitDestNamespaceId, unitDestServiceName and accessMode. It is replaced as a whole map
     * rather than changed in place, and volatile makes the new map visible to other threads.
     */
    private volatile Map<String, String> destGatewayInfo = new HashMap();

    /**
     * discoveryClient must be a CompositeDiscoveryClient, because getServers casts it to that type
     * without checking.
     */
    public TsfServerList(TsfConsulClient client, TsfDiscoveryProperties properties, final IClientConfig clientConfig,
                         final MigrationProperties migrationProperties,
                         final DiscoveryClient discoveryClient,
                         final TsfDiscoveryCacheClient cacheClient) {
        this.client = client;
        this.properties = properties;
        this.clientConfig = clientConfig;
        this.migrationProperties = migrationProperties;
        this.discoveryClient = discoveryClient;
        this.cacheClient = cacheClient;
    }

    protected TsfConsulClient getClient() {
        return client;
    }

    protected TsfDiscoveryProperties getProperties() {
        return properties;
    }

    protected String getServiceId() {
        return serviceId;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        // Example: client name "ns-1/orders" gives nid "ns-1" and serviceId "orders", while
        // "orders" gives serviceId "orders" with nid unset. Segments after the second are ignored.
        String[] uriArr = clientConfig.getClientName().split("/");
        if (uriArr.length < 2) {
            serviceId = uriArr[0];
        } else {
            nid = uriArr[0];
            serviceId = uriArr[1];
        }
        logger.info("init consul server list nid {} serviceId {}", nid, serviceId);
    }

    /**
     * Both the initial and the updated list come from a fresh call to getServers; no earlier
     * result is reused.
     */
    @Override
    public List<T> getInitialListOfServers() {
        return getServers();
    }

    @Override
    public List<T> getUpdatedListOfServers() {
        return getServers();
    }

    /**
     * True as soon as one entry passes all of its checks; null or empty input gives false. The
     * result decides whether a response is cached.
     */
    private boolean hasAvailableServer(List<HealthService> healthServices) {
        if (CollectionUtils.isEmpty(healthServices)) {
            return false;
        }
        for (HealthService healthService : healthServices) {
            if (isPassing(healthService)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through the delegates in the composite's order and concatenates their results, so the
     * same host may show up once per delegate.
     */
    private List<T> getServers() {
        List<T> servers = new LinkedList<T>();

        for (DiscoveryClient discoveryClient : ((CompositeDiscoveryClient) this.discoveryClient)
                .getDiscoveryClients()) {
            if (discoveryClient instanceof TsfSpringCommonDiscoveryClient) {
                String description = discoveryClient.description();
                if (shouldExclude(description)) {
                    continue;
                }
                List<ConsulServer> tsfServers = getTsfServers();
                servers.addAll((Collection<? extends T>) tsfServers);
            } else {
                // Non-TSF delegates are asked with the full client name, which may still carry the
                // "nid/" prefix, not with the bare serviceId.
                List<ServiceInstance> instances = discoveryClient
                        .getInstances(clientConfig.getClientName());
                String description = discoveryClient.description();
                if (shouldExclude(description)) {
                    // filter not sub system discovery
                    continue;
                }

                for (ServiceInstance instance : instances) {
                    // Each instance is wrapped with the delegate's description and metadata, so
                    // later filters can tell which registry it came from.
                    MigrationServer server = new MigrationServer(instance.getHost(), instance.getPort(), description,
                            instance.getMetadata());
                    servers.add((T) server);
                }
            }
        }

        return servers;
    }

    /**
     * With no subscribes configured nothing is excluded. Otherwise a delegate is kept only if its
     * description contains one subscribe, case-insensitively. Example: subscribe "consul" matches
     * description "Spring Cloud Consul Discovery Client" through "CONSUL", so that delegate is
     * kept.
     */
    private boolean shouldExclude(String description) {
        if (null == migrationProperties.getSubscribes() || migrationProperties.getSubscribes().isEmpty()) {
            return false;
        }

        for (String subscribe : migrationProperties.getSubscribes()) {
            if (description.toUpperCase().contains(subscribe.toUpperCase())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks a Consul query target (a known destination gateway, a gateway named in the request
     * context, or the local service), then caches or loads from cache, and finally turns the
     * health entries into servers. Any failure comes out as a ConsulException.
     */
    private List<ConsulServer> getTsfServers() {
        DiscoveryEventCollector eventCollector = TsfSpringContextAware
                .getBean(DiscoveryEventCollector.class);

        // Cache key, e.g. "ns-1.orders" with a namespace or just "orders" without one.
        String nidServiceIdKey = StringUtils.isBlank(nid) ? this.getServiceId() : nid + "." + this.getServiceId();

        try {
            if (client == null) {
                return Collections.emptyList();
            }

            String tag = this.getTag();
            String token = this.properties.getAclToken();
            boolean onlyPassing = this.properties.isQueryPassing();
            UrlParameters tokenParam = null;
            UrlParameters tagParams = null;
            UrlParameters passingParams = null;
            // Token, tag, passing, namespace and IPv6 parameters are only built when configured;
            // otherwise they stay null in the request arrays.
            if (token != null) {
                tokenParam = new SingleUrlParameters("token", token);
            }
            if (tag != null) {
                tagParams = new SingleUrlParameters("tag", tag);
            }
            if (onlyPassing) {
                passingParams = new SingleUrlParameters("passing");
            }
            UrlParameters nsTypeParam = new SingleUrlParameters("nsType", "DEF_AND_GLOBAL");
            UrlParameters namespaceParameter = null;
            if (null != nid) {
                namespaceParameter = new SingleUrlParameters("nid", nid);
            }
            UrlParameters preferIpv6Params = null;
            if (IPAddressUtil.preferIpv6()) {
                preferIpv6Params = new SingleUrlParameters("preferIPv6", "true");
            }

            // Change saved to thread-related value
            Long index = getServersConsulIndex();
            // Wait time is in seconds from getWatchTimeout, with the thread's last index; a
            // non-polling thread or a first call uses index -1.
            QueryParams queryParams = new QueryParams(getWatchTimeout(), index);
            RawResponse rawResponse = null;
            ConsulDiscoveryCacheRawResponse cacheRawResponse = null;
            List<HealthService> healthServices = null;

            // any exception will cause use cached response
            boolean hasException = false;
            Integer code = null;
            boolean fromCache = false;

            // Set when a gateway branch took over the request, so the plain local-service query
            // below is skipped.
            boolean isDestToUnitGateway = false;
            try {
                // 目标tsfId的网关传过来的
                if (destGatewayInfo.size() > 0) {
                    isDestToUnitGateway = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug("getTsfServers from destGatewayInfo:{}", destGatewayInfo);
                    }
                    String accessMode = destGatewayInfo.get("accessMode");
                    if (UnitServiceAccessModeEnum.SERVICE_DISCOVERY.getAccessMode().equals(accessMode)) {
                        String unitDestTsfId = destGatewayInfo.get("unitDestTsfId");
                        String unitDestNamespaceId = destGatewayInfo.get("unitDestNamespaceId");
                        String unitDestServiceName = destGatewayInfo.get("unitDestServiceName");
                        UrlParameters unitDestTsfIdParameter = new SingleUrlParameters("dest_tsf_id", unitDestTsfId);
                        UrlParameters unitDestNamespaceParameter = new SingleUrlParameters("nid", unitDestNamespaceId);
                        // Looks up the destination gateway service in its namespace with
                        // dest_tsf_id. Default query params are used here, not the
                        // datacenter-specific ones of the local query.
                        rawResponse = client.consulRawClient().makeGetRequest(
                                "/v1/health/service/" + unitDestServiceName,
                                new UrlParameters[]{
                                        tagParams, passingParams, QueryParams.DEFAULT, tokenParam,
                                        nsTypeParam, unitDestNamespaceParameter, unitDestTsfIdParameter, queryParams, preferIpv6Params});
                        healthServices = GsonFactory.getGson().fromJson(
                                rawResponse.getContent(), new TypeToken<List<HealthService>>() {
                                }.getType());
                        if (logger.isDebugEnabled()) {
                            logger.debug("getTsfServers mode is serviceDiscovery from destGatewayInfo, rawResponse:{}", rawResponse.getContent());
                        }
                    }

                    if (UnitServiceAccessModeEnum.VIP.getAccessMode().equals(accessMode)) {
                        // 获取VIP地址
                        TsfMultiCloudUnitInfo tsfMultiCloudUnitInfo =
                                (TsfMultiCloudUnitInfo) TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO);
                        String unitDestTsfId = destGatewayInfo.get("unitDestTsfId");
                        TsfUnitGatewayConfig tsfDestUnitGatewayConfig = null;
                        List<TsfUnitGatewayConfig> tsfUnitGatewayConfigs = tsfMultiCloudUnitInfo.getUnitGatewayConfigs();

                        for (TsfUnitGatewayConfig tsfUnitGatewayConfig : tsfUnitGatewayConfigs) {
                            if (tsfUnitGatewayConfig.getTsfId().equals(unitDestTsfId)) {
                                tsfDestUnitGatewayConfig = tsfUnitGatewayConfig;
                                break;
                            }
                        }

                        // Stays empty when no config matches the destination or it lists no
                        // addresses; buildHealthService then returns an empty list.
                        List<String> addrs = Collections.emptyList();
                        if (tsfDestUnitGatewayConfig != null && !CollectionUtils.isEmpty(tsfDestUnitGatewayConfig.getAddrs())) {
                            addrs = tsfDestUnitGatewayConfig.getAddrs();
                        }
                        String unitDestNamespaceId = destGatewayInfo.get("unitDestNamespaceId");
                        String unitDestServiceName = destGatewayInfo.get("unitDestServiceName");
                        healthServices = buildHealthService(addrs, unitDestNamespaceId, unitDestServiceName);
                        String content = GsonFactory.getGson().toJson(healthServices);
                        // A made-up 200 response lets the caching and status checks below treat
                        // the synthetic entries like a real Consul reply. Its index value -1 is
                        // what gets stored for this thread.
                        rawResponse = new RawResponse(200, "OK", content, -1L, true, 0L);
                        if (logger.isDebugEnabled()) {
                            logger.debug("getTsfServers mode is vip from destGatewayInfo, addrs:{}, rawResponse:{}", addrs, rawResponse.getContent());
                        }
                    }
                }


                // Runs even after the block above, so a destination named in the current request
                // context can overwrite the response and entries just fetched.
                String unitDestTsfId = TsfCoreContextHolder.get().getDestTsfId();
                if (StringUtils.isNotBlank(unitDestTsfId) &&
                        (TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO) != null)) {
                    // 获取网关配置，需要传dest_tsf_id过去
                    TsfMultiCloudUnitInfo tsfMultiCloudUnitInfo =
                            (TsfMultiCloudUnitInfo) TsfUnitCoreUtil.getUnitContextMap().get(TsfUnitCoreUtil.TSF_MULTI_CLOUD_UNIT_INFO);
                    List<TsfUnitGatewayConfig> tsfUnitGatewayConfigs = tsfMultiCloudUnitInfo.getUnitGatewayConfigs();
                    TsfUnitGatewayConfig tsfDestUnitGatewayConfig = null;

                    for (TsfUnitGatewayConfig tsfUnitGatewayConfig : tsfUnitGatewayConfigs) {
                        if (tsfUnitGatewayConfig.getTsfId().equals(unitDestTsfId)) {
                            tsfDestUnitGatewayConfig = tsfUnitGatewayConfig;
                            break;
                        }
                    }


                    String selfTsfId = TsfUnitCoreUtil.getSelfTsfId();
                    if (logger.isDebugEnabled()) {
                        logger.debug("getTsfServers to other tsf gateway, selfTsfId:{}, unitDestTsfId:{}, tsfDestUnitGatewayConfig:{}",
                                selfTsfId, unitDestTsfId, tsfDestUnitGatewayConfig);
                    }
                    // Redirects only when the destination differs from this deployment's own id
                    // and a gateway config exists for it.
                    if ((!unitDestTsfId.equals(selfTsfId)) && tsfDestUnitGatewayConfig != null) {
                        String unitDestNamespaceId = tsfDestUnitGatewayConfig.getNamespaceId();
                        String unitDestServiceName = tsfDestUnitGatewayConfig.getServiceName();
                        String accessMode = tsfDestUnitGatewayConfig.getAccessMode();
                        if (logger.isDebugEnabled()) {
                            logger.debug("getTsfServers, transfer to other tsf gateway, unitDestNamespaceId:{}, unitDestServiceName:{}, accessMode:{}",
                                    unitDestNamespaceId, unitDestServiceName, accessMode);
                        }
                        if (UnitServiceAccessModeEnum.SERVICE_DISCOVERY.getAccessMode().equals(accessMode)) {
                            isDestToUnitGateway = true;
                            UrlParameters unitDestTsfIdParameter = new SingleUrlParameters("dest_tsf_id", unitDestTsfId);
                            UrlParameters unitDestNamespaceParameter = new SingleUrlParameters("nid", unitDestNamespaceId);
                            // Same gateway lookup as above, but with the namespace and service
                            // name taken from the matched config.
                            rawResponse = client.consulRawClient().makeGetRequest(
                                    "/v1/health/service/" + unitDestServiceName,
                                    new UrlParameters[]{
                                            tagParams, passingParams, QueryParams.DEFAULT, tokenParam,
                                            nsTypeParam, unitDestNamespaceParameter, unitDestTsfIdParameter, queryParams, preferIpv6Params});
                            healthServices = GsonFactory.getGson().fromJson(
                                    rawResponse.getContent(), new TypeToken<List<HealthService>>() {
                                    }.getType());

                            if (logger.isDebugEnabled()) {
                                logger.debug("getTsfServers mode is serviceDiscovery, transfer to other tsf gateway, " +
                                        "rawResponse:{}, destGatewayInfo:{}", rawResponse, destGatewayInfo);
                            }
                        }

                        if (UnitServiceAccessModeEnum.VIP.getAccessMode().equals(accessMode)) {
                            isDestToUnitGateway = true;
                            // Unlike the destGatewayInfo path, this uses the config's address list
                            // directly.
                            List<String> addrs = tsfDestUnitGatewayConfig.getAddrs();
                            healthServices = buildHealthService(addrs, unitDestNamespaceId, unitDestServiceName);
                            String content = GsonFactory.getGson().toJson(healthServices);
                            if (logger.isDebugEnabled()) {
                                logger.debug("getTsfServers mode is vip, transfer to other tsf gateway, content:{}", content);
                            }
                            rawResponse = new RawResponse(200, "OK", content, -1L, true, 0L);
                        }

                        // The chosen destination is stored whatever its access mode, so later
                        // calls take the first branch even when their context names no
                        // destination.
                        Map<String, String> gatewayInfo = new HashMap<>();
                        gatewayInfo.put("unitDestTsfId", unitDestTsfId);
                        gatewayInfo.put("unitDestNamespaceId", unitDestNamespaceId);
                        gatewayInfo.put("unitDestServiceName", unitDestServiceName);
                        gatewayInfo.put("accessMode", accessMode);
                        destGatewayInfo = gatewayInfo;
                    }
                }

                if (!isDestToUnitGateway) {
                    // Plain local query: uses the datacenter-aware params and the nid namespace
                    // parameter when a namespace is set.
                    rawResponse = client.consulRawClient().makeGetRequest(
                            "/v1/health/service/" + this.getServiceId(),
                            new UrlParameters[]{
                                    tagParams, passingParams, this.createQueryParamsForClientRequest(), tokenParam,
                                    nsTypeParam, namespaceParameter, queryParams, preferIpv6Params});
                    healthServices = GsonFactory.getGson().fromJson(
                            rawResponse.getContent(), new TypeToken<List<HealthService>>() {
                            }.getType());
                }

                // The new index is only stored when the response carries one; the status code is
                // kept for the error message below.
                if (rawResponse != null && rawResponse.getConsulIndex() != null) {
                    setServersConsulIndex(index, rawResponse.getConsulIndex());
                    code = rawResponse.getStatusCode();
                }

                // hasAvailableInstance
                if (hasAvailableServer(healthServices)) {
                    cacheRawResponse = new ConsulDiscoveryCacheRawResponse(rawResponse);
                    cacheClient.saveCache(nidServiceIdKey, cacheRawResponse);
                } else if (properties.isZeroInstanceProtect()) {
                    cacheRawResponse = cacheClient.loadCache(nidServiceIdKey, ConsulDiscoveryCacheRawResponse.class);
                    fromCache = true;
                } else {
                    logger.debug("raw response is empty, but zero instance protect is closed, service{}",
                            nidServiceIdKey);
                }
            } catch (Exception ex) {
                // Any failure in fetching or parsing logs an event and falls back to the cached
                // response.
                hasException = true;
                eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.DISCOVERY_ERROR, nidServiceIdKey
                        + "服务发现异常，降级从缓存中获取, exception:" + ex.getMessage());
                logger.warn(
                        "get service server list from consul occur error. serviceId: {}, enableShareNamespace:{}, exception: ",
                        nidServiceIdKey, nsTypeParam, ex);
                cacheRawResponse = cacheClient.loadCache(nidServiceIdKey, ConsulDiscoveryCacheRawResponse.class);
                fromCache = true;
                logger.debug("cache response: " + cacheRawResponse + " ; onlyPassing: " + onlyPassing);
                try {
                    // The calling thread then sleeps consulErrorSleep milliseconds (default 60000)
                    // before going on. A non-numeric value throws inside the inner try, is logged,
                    // and no sleep happens.
                    String value = System.getProperty("consulErrorSleep", "60000");
                    Thread.sleep(Long.valueOf(value));
                } catch (Exception e) {
                    logger.error("error in sleep, msg: " + e.getMessage());
                }
            }

            // Only an error with nothing cached is fatal; an empty result without an error just
            // falls through to an empty list.
            if (cacheRawResponse == null && hasException) {
                eventCollector.addDiscoveryErrorEvent(DiscoveryErrorType.DISCOVERY_ERROR, nidServiceIdKey
                        + "服务发现异常, status code = " + code);
                logger.error("get service server list occur consul error. serviceId: {},nid={}, cacheRawResponse: {}",
                        nidServiceIdKey, nid, cacheRawResponse);
                throw new ConsulException("get service server list consul exception, rawResponse: " + cacheRawResponse);
            }

            // No cached response, a non-200 status or no entries all give an empty list.
            if ((cacheRawResponse == null) || (cacheRawResponse.getStatusCode() != 200)
                    || CollectionUtils.isEmpty(cacheRawResponse.getContent())) {
                logger.debug("empty list, nidServiceIdKey:{}", nidServiceIdKey);
                return Collections.emptyList();
            }

            List<ConsulServer> tempResult = this.transformResponse(cacheRawResponse.getContent());
            // Servers from cache, or any list holding a TSF_ZERO_PROTECT entry, go through the
            // health and connectivity filter; a fresh normal reply is returned unchanged.
            return getConnectableServerList(tempResult, hasConsulZeroProtectInstance(tempResult) || fromCache,
                    this.properties.getTestConnectivityTimeout());
        } catch (Throwable t) {
            logger.error("get service server list occur error. serviceId: {}, nid={}, throwable: ", nidServiceIdKey, nid,
                    t);
            throw new ConsulException(t);
        }
    }

    /**
     * Makes one synthetic health entry per "ip:port" address, each with a single PASSING check, so
     * hasAvailableServer and isPassing accept it. A non-numeric port throws NumberFormatException,
     * which the caller's catch turns into a cache fallback.
     */
    private List<HealthService> buildHealthService(List<String> addrs, String unitDestNamespaceId, String unitDestServiceName) throws Exception {
        if (CollectionUtils.isEmpty(addrs)) {
            // 保持原样，空
            logger.warn("buildHealthService addrs is empty");
            // An empty result counts as no available server in the caller.
            return new ArrayList<>();
        }
        List<HealthService> healthServiceList = new ArrayList<>(addrs.size());
        for (String addr : addrs) {
            HealthService healthService = new HealthService();
            HealthService.Node node = new HealthService.Node();
            node.setCreateIndex(0L);
            node.setModifyIndex(0L);
            healthService.setNode(node);

            HealthService.Service service = new HealthService.Service();
            String[] addrArrs = IPAddressUtil.getIpAndPort(addr);
            String ip = addrArrs[0];
            String port = addrArrs[1];
            service.setId(ip);
            service.setService(unitDestServiceName);
            service.setAddress(ip);
            service.setPort(Integer.valueOf(port));
            List<String> tags = new ArrayList<>();

            // The same tag list object is set on the service and on its check.
            tags.add("secure=false");
            service.setTags(tags);
            service.setEnableTagOverride(false);
            Map<String, String> meta = new HashMap<>();

            // The ip doubles as the instance id, and the namespace type is fixed to GLOBAL.
            meta.put("TSF_INSTNACE_ID", ip);
            meta.put("TSF_NAMESPACE_ID", unitDestNamespaceId);
            meta.put("TSF_NAMESPACE_TYPE", "GLOBAL");
            service.setMeta(meta);
            service.setCreateIndex(0L);
            service.setModifyIndex(0L);
            healthService.setService(service);

            List<Check> checks = new ArrayList<>();
            Check check = new Check();
            String checkService = "service:" + ip;
            check.setCheckId(checkService);
            check.setName(checkService);
            check.setStatus(Check.CheckStatus.PASSING);
            check.setServiceId(ip);
            check.setServiceName(unitDestServiceName);
            check.setServiceTags(tags);
            check.setCreateIndex(0L);
            check.setModifyIndex(0L);
            checks.add(check);
            healthService.setChecks(checks);
            healthServiceList.add(healthService);
        }

        return healthServiceList;
    }

    /**
     * True if any server's metadata contains the TSF_ZERO_PROTECT key; null metadata is skipped,
     * and an empty list gives false.
     */
    private boolean hasConsulZeroProtectInstance(List<ConsulServer> consulServers) {
        if (CollectionUtils.isEmpty(consulServers)) {
            return false;
        }
        for (ConsulServer consulServer : consulServers) {
            if (consulServer.getMetadata() != null
                    && consulServer.getMetadata().containsKey("TSF_ZERO_PROTECT")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without needCheck the input list itself is returned. Otherwise a server is kept only if all
     * its checks pass and testConnectivity succeeds within timeout, so the cost grows with one
     * connectivity call per passing server.
     */
    private List<ConsulServer> getConnectableServerList(List<ConsulServer> consulServerList, boolean needCheck,
                                                        int timeout) {
        if (!needCheck) {
            return consulServerList;
        }

        List<ConsulServer> result = new ArrayList<>();
        for (ConsulServer consulServer : consulServerList) {
            if (isPassing(consulServer.getHealthService())
                    && TsfNetUtils.testConnectivity(consulServer.getHost(), consulServer.getPort(), timeout)) {
                result.add(consulServer);
            }
        }

        return result;
    }

    /**
     * True only for a non-null entry with at least one check and every check PASSING. Example:
     * checks [PASSING, CRITICAL] give false, and an entry with no checks also gives false.
     */
    private boolean isPassing(HealthService healthService) {
        if (healthService != null && !CollectionUtils.isEmpty(healthService.getChecks())) {
            boolean available = true;
            for (Check check : healthService.getChecks()) {
                if (!Check.CheckStatus.PASSING.equals(check.getStatus())) {
                    available = false;
                }
            }
            if (available) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the configured milliseconds to whole seconds for the Consul wait time by integer
     * division: the default 55000 gives 55, and 1500 gives 1.
     */
    private long getWatchTimeout() {
        if (watchTimeout < 0) {
            setWatchTimout();
        }
        return watchTimeout / 1000;
    }

    /**
     * Reads ServerListRefreshInterval from the client config, falling back to 55000 ms.
     */
    private synchronized void setWatchTimout() {
        watchTimeout = clientConfig.get(
                CommonClientConfigKey.ServerListRefreshInterval, DEFAULT_WATCH_TIMEOUT);
    }

    /**
     * Only polling-prefixed threads that already stored an index get it back; all other cases
     * return -1.
     */
    private Long getServersConsulIndex() {
        if (Thread.currentThread().getName().startsWith(THREAD_PREFIX)) {
            Long index = serversConsulIndexLocal.get();
            if (index != null) {
                return index;
            }
        }

        return -1L;
    }

    /**
     * lastIndex only shows up in the debug log; non-polling threads store nothing.
     */
    private void setServersConsulIndex(Long lastIndex, Long newIndex) {
        logger.debug("thread name: " + Thread.currentThread().getName() + "; lastIndex: " + lastIndex + "; newIndex: "
                + newIndex + "; serviceid: " + serviceId);
        if (Thread.currentThread().getName().startsWith(THREAD_PREFIX)) {
            serversConsulIndexLocal.set(newIndex);
        }
    }

    /**
     * Wraps each health entry as a ConsulServer and sets its zone when the metadata has the
     * configured zone key. Example: key "zone" with metadata {zone: "az-1"} gives zone "az-1".
     */
    protected List<ConsulServer> transformResponse(List<HealthService> healthServices) {
        List<ConsulServer> servers = new ArrayList<>();
        for (HealthService service : healthServices) {
            ConsulServer server = new ConsulServer(service);
            if (server.getMetadata().containsKey(this.properties.getDefaultZoneMetadataName())) {
                server.setZone(server.getMetadata().get(this.properties.getDefaultZoneMetadataName()));
            }

            servers.add(server);
        }
        return servers;
    }

    /**
     * Uses the datacenter configured for this serviceId if there is one, otherwise
     * QueryParams.DEFAULT; null is returned only if DEFAULT is itself null.
     */
    protected QueryParams createQueryParamsForClientRequest() {
        String datacenter = this.getDatacenter();
        if (datacenter != null) {
            return new QueryParams(datacenter);
        } else if (QueryParams.DEFAULT != null) {
            return QueryParams.DEFAULT;
        } else {
            return null;
        }
    }

    /**
     * A null tag means no tag parameter is sent with the query.
     */
    protected String getTag() {
        return properties.getQueryTagForService(serviceId);
    }

    /**
     * Null when no datacenter is configured for this serviceId.
     */
    protected String getDatacenter() {
        return properties.getDatacenters().get(serviceId);
    }

    @Override
    public String toString() {
        // getTag is looked up again on each call, so the printed tag follows the current
        // properties.
        final StringBuilder sb = new StringBuilder("ConsulServerList{");
        sb.append("serviceId='").append(serviceId).append('\'');
        sb.append(", tag=").append(getTag());
        sb.append('}');
        return sb.toString();
    }

}
