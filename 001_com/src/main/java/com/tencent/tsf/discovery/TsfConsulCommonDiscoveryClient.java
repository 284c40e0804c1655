/*
 * Answers discovery questions for services from the Consul agent's health endpoint, with two
 * caches behind it. getHealthServices queries the agent and writes the raw answer to the disk
 * cache, falling back to that copy when the query throws. getHealthServicesWithCache keeps one
 * parsed answer per service in memory and, on the first miss, starts a watch thread. Each watch
 * loops on blocking queries from the last index, refreshes both caches on a change and hands the
 * difference to the registered listeners. subscribe starts a watch the same way and sets the
 * Service it reports under; shutdown interrupts the watch threads.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.OperationException;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.catalog.CatalogServicesRequest;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.atom.common.discovery.ServiceNotifyListener;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.consul.TsfConsulSpringCloudServerConverter;
import com.tencent.tsf.discovery.cache.ConsulDiscoveryCacheRawResponse;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.util.NamedThreadFactory;

/**
 * Finds services and their passing instances on the Consul agent. Each answer for a service is
 * written to the disk cache, and served from it while the agent cannot be reached. A service read
 * through the memory cache, or subscribed, is kept up to date by a blocking query of its own, which
 * tells the notify listeners of its instances.
 */
public class TsfConsulCommonDiscoveryClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfConsulCommonDiscoveryClient.class);

    /**
     * Seconds a watch's blocking query waits for a change.
     */
    private static final int WATCH_TIMEOUT = 55;

    /**
     * Milliseconds a watch waits after a failed query.
     */
    private static final long WATCH_ERROR_DELAY = 1000;

    private static final TsfConsulSpringCloudServerConverter CONVERTER = new TsfConsulSpringCloudServerConverter();

    protected final TsfConsulClient tsfConsulClient;

    protected final TsfCommonDiscoveryProperties properties;

    private final TsfDiscoveryCacheClient tsfDiscoveryCacheClient;

    /**
     * Parsed answers by service id, written by the first read of a service and after that only by
     * its watch; also the fallback list for getAllServices.
     */
    private final Map<String, Response<List<HealthService>>> healthServicesCache = new ConcurrentHashMap<>();

    /**
     * The service each watch reports its changes as, by service id.
     */
    private final Map<String, Service> watchedServices = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so a listener added while a watch iterates does not disturb that loop.
     */
    private final List<ServiceNotifyListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Each watched service keeps one thread of this pool busy until shutdown.
     */
    private final ExecutorService watchExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("tsf-discovery-watch", true));

    public TsfConsulCommonDiscoveryClient(TsfConsulClient tsfConsulClient, TsfCommonDiscoveryProperties properties,
                                          TsfDiscoveryCacheClient tsfDiscoveryCacheClient) {
        this.tsfConsulClient = tsfConsulClient;
        this.properties = properties;
        this.tsfDiscoveryCacheClient = tsfDiscoveryCacheClient;
    }

    /**
     * The passing instances of the service, as the agent has them now; while the agent cannot be
     * reached, as the disk cache last saw them.
     */
    public Response<List<HealthService>> getHealthServices(String serviceId) {
        RawResponse rawResponse;
        try {
            // The raw answer is cached rather than the parsed one, so the fallback goes through
            // the same toResponse.
            rawResponse = queryHealthServices(serviceId, QueryParams.DEFAULT);
            tsfDiscoveryCacheClient.saveCache(serviceId, new ConsulDiscoveryCacheRawResponse(rawResponse));
        } catch (RuntimeException e) {
            ConsulDiscoveryCacheRawResponse cacheRawResponse = tsfDiscoveryCacheClient.loadCache(serviceId);
            if (cacheRawResponse == null) {
                throw e;
            }
            logger.warn("[getHealthServices] consul query failed, serviceId:{}, served from the cache written at {}: {}",
                    serviceId, cacheRawResponse.getUpdateTime(), e.getMessage());
            rawResponse = cacheRawResponse.toRawResponse();
        }
        return toResponse(rawResponse);
    }

    /**
     * The passing instances of the service from memory; the first call reads them and starts the
     * watch that keeps them current.
     */
    public Response<List<HealthService>> getHealthServicesWithCache(String serviceId) {
        Response<List<HealthService>> response = healthServicesCache.get(serviceId);
        // Two threads that miss at once both query; putIfAbsent keeps the first answer for both,
        // and watch starts only one loop.
        if (response == null) {
            response = getHealthServices(serviceId);
            Response<List<HealthService>> cached = healthServicesCache.putIfAbsent(serviceId, response);
            if (cached != null) {
                response = cached;
            }
            // The placeholder Service carries only the id; subscribe replaces it.
            watch(serviceId, new Service(null, serviceId));
        }
        return response;
    }

    /**
     * The services in the agent's catalog; while the agent cannot be reached, the services read
     * before.
     */
    public List<String> getAllServices() {
        CatalogServicesRequest request = CatalogServicesRequest.newBuilder().setToken(properties.getAclToken())
                .setQueryParams(QueryParams.DEFAULT).build();
        try {
            return new ArrayList<>(tsfConsulClient.consulClient().getCatalogServices(request).getValue().keySet());
        } catch (RuntimeException e) {
            logger.warn("[getAllServices] consul query failed, answered with the services read before: {}", e.getMessage());
            // Only services read through the memory cache appear here, so before any such read the
            // fallback is an empty list.
            return new ArrayList<>(healthServicesCache.keySet());
        }
    }

    public void subscribe(Service service) {
        getHealthServicesWithCache(service.getName());
        // Put after the read, so that this Service, not the placeholder the read stored, is what
        // the watch reports to listeners.
        watchedServices.put(service.getName(), service);
    }

    public void addNotifyListener(ServiceNotifyListener listener) {
        listeners.add(listener);
    }

    public List<ServiceInstance> getInstances(Service service) {
        return toInstances(service, getHealthServicesWithCache(service.getName()).getValue());
    }

    /**
     * Stops the watches; called when the application context closes.
     */
    public void shutdown() {
        // shutdownNow interrupts the watch threads: each loop checks the flag between queries, and
        // a sleeping one returns.
        watchExecutor.shutdownNow();
    }

    private RawResponse queryHealthServices(String serviceId, QueryParams queryParams) {
        String token = properties.getAclToken();
        // Asks only for instances whose checks pass; the token parameter is left out when no token
        // is set.
        RawResponse rawResponse = tsfConsulClient.consulRawClient().makeGetRequest("/v1/health/service/" + serviceId,
                new SingleUrlParameters("passing"), token == null ? null : new SingleUrlParameters("token", token), queryParams);
        // Turns a non-200 answer into an exception, so callers handle it like a failed connection.
        if (rawResponse.getStatusCode() != 200) {
            throw new OperationException(rawResponse);
        }
        return rawResponse;
    }

    private static Response<List<HealthService>> toResponse(RawResponse rawResponse) {
        List<HealthService> value = GsonFactory.getGson().fromJson(rawResponse.getContent(),
                new TypeToken<List<HealthService>>() {
                }.getType());
        return new Response<>(value, rawResponse);
    }

    private void watch(String serviceId, Service service) {
        if (watchedServices.putIfAbsent(serviceId, service) != null) {
            return;
        }
        watchExecutor.execute(() -> {
            // Starts from the index of the answer already cached, so the first blocking query
            // waits for a change after it instead of returning at once.
            long index = healthServicesCache.get(serviceId).getConsulIndex();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    RawResponse rawResponse = queryHealthServices(serviceId, new QueryParams(WATCH_TIMEOUT, index));
                    // The same index means the wait timed out with no change; the loop queries
                    // again straight away, paced by the 55-second wait itself.
                    if (rawResponse.getConsulIndex() == index) {
                        continue;
                    }
                    index = rawResponse.getConsulIndex();
                    tsfDiscoveryCacheClient.saveCache(serviceId, new ConsulDiscoveryCacheRawResponse(rawResponse));
                    Response<List<HealthService>> response = toResponse(rawResponse);
                    // put returns the previous answer, which exists because the read that started
                    // this watch stored one.
                    Response<List<HealthService>> last = healthServicesCache.put(serviceId, response);
                    // Looked up on each change, so a Service set later by subscribe is used.
                    notifyListeners(watchedServices.get(serviceId), last.getValue(), response.getValue());
                } catch (RuntimeException e) {
                    logger.warn("[watch] consul query failed, serviceId:{}: {}", serviceId, e.getMessage());
                    try {
                        // The pause keeps an unreachable agent from being queried in a tight loop;
                        // an interrupt here ends the watch.
                        Thread.sleep(WATCH_ERROR_DELAY);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        });
    }

    private void notifyListeners(Service service, List<HealthService> last, List<HealthService> current) {
        List<ServiceInstance> instances = toInstances(service, current);
        // Differences go by ServiceInstance equality: last {a, b} and current {b, c} give added
        // {c} and removed {a}.
        List<ServiceInstance> added = new ArrayList<>(instances);
        added.removeAll(toInstances(service, last));
        List<ServiceInstance> removed = toInstances(service, last);
        removed.removeAll(instances);
        for (ServiceNotifyListener listener : listeners) {
            // Each listener gets the full current list on every index change, even when both
            // differences are empty.
            listener.notify(service, instances);
            if (!added.isEmpty()) {
                listener.notifyOnAdded(service, added);
            }
            if (!removed.isEmpty()) {
                listener.notifyOnRemoved(service, removed);
            }
        }
    }

    private static List<ServiceInstance> toInstances(Service service, List<HealthService> healthServices) {
        List<ServiceInstance> instances = new ArrayList<>();
        for (HealthService healthService : healthServices) {
            // Each instance is built with the Service's name as its service id and then tied to
            // the Service object given.
            ServiceInstance instance = CONVERTER.convert(new TsfConsulServiceInstance(healthService, service.getName()));
            instance.setService(service);
            instances.add(instance);
        }
        return instances;
    }
}
