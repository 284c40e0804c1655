/*
 * getInstances makes one plain query, while subscribe starts one daemon thread per service that
 * runs watch with blocking queries and passes each change to notifyListeners. The watchers map is
 * the shared state: an entry means subscribed, it stops a second subscribe from starting another
 * thread, and each thread keeps looping only while it is still the entry for its service.
 * unsubscribe removes the entry and interrupts the thread. Listeners sit in a copy-on-write list,
 * so they can be added or removed while a watch thread walks them.
 */
package com.tencent.tsf.atom.registry.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.health.HealthServicesRequest;
import com.ecwid.consul.v1.health.model.HealthService;
import com.tencent.tsf.atom.common.discovery.ServiceDiscoveryClient;
import com.tencent.tsf.atom.common.discovery.ServiceNotifyListener;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the passing instances of a service on the Consul agent named by the registry settings.
 * A subscribed service is watched with blocking queries; each change is pushed to every listener,
 * with the service it concerns.
 */
public class ConsulServiceDiscoveryClient implements ServiceDiscoveryClient {

    private static final Logger logger = LoggerFactory.getLogger(ConsulServiceDiscoveryClient.class);
    /**
     * How long each blocking query may wait on the agent for a change before it returns with the
     * same index.
     */
    private static final long WATCH_WAIT_SECONDS = 55;
    /**
     * Pause after a failed query before the next try, so an unreachable agent is not queried in a
     * tight loop.
     */
    private static final long ERROR_DELAY_MILLIS = 1000;

    private final ConsulClient consulClient;
    private final String token;
    private final Map<Service, Thread> watchers = new ConcurrentHashMap<>();
    private final List<ServiceNotifyListener> listeners = new CopyOnWriteArrayList<>();

    public ConsulServiceDiscoveryClient(Map<String, String> config) {
        this.consulClient = ConsulSettings.consulClient(config);
        // Null when the settings hold no token; it is passed on every query.
        this.token = config.get(ConsulSettings.TOKEN);
    }

    @Override
    public List<ServiceInstance> getInstances(Service service) {
        // A single non-blocking query of the passing instances; it does not subscribe.
        return toInstances(service, query(service, QueryParams.DEFAULT).getValue());
    }

    @Override
    public synchronized void subscribe(Service service) {
        // The check and the put run under the lock, so two concurrent subscribes to one service
        // start only one thread.
        if (watchers.containsKey(service)) {
            return;
        }
        Thread watcher = new Thread(() -> watch(service), "atom-consul-watch-" + service.getName());
        // Daemon, so a watch thread never keeps the JVM alive.
        watcher.setDaemon(true);
        // Put before start, since watch leaves its loop at once unless it finds itself in the map.
        watchers.put(service, watcher);
        watcher.start();
    }

    @Override
    public void addNotifyListener(ServiceNotifyListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isSubscribed(Service service) {
        return watchers.containsKey(service);
    }

    @Override
    public void unsubscribe(Service service) {
        // Removing the entry makes the watch loop's condition false; the interrupt ends a pause
        // after an error.
        Thread watcher = watchers.remove(service);
        if (watcher != null) {
            watcher.interrupt();
        }
    }

    @Override
    public void removeNotifyListener(ServiceNotifyListener listener) {
        listeners.remove(listener);
    }

    private void watch(Service service) {
        // The baseline list and index that the first change is measured against.
        Response<List<HealthService>> last = query(service, QueryParams.DEFAULT);
        long index = last.getConsulIndex();
        // Runs only while this thread is the service's watcher; an unsubscribe, or a later
        // subscribe that replaced it, ends the loop.
        while (watchers.get(service) == Thread.currentThread()) {
            try {
                // Blocks until the index moves past the given one or the wait runs out.
                Response<List<HealthService>> response = query(service, new QueryParams(WATCH_WAIT_SECONDS, index));
                // A wait that runs out returns the same index, so nothing is told.
                if (response.getConsulIndex() == index) {
                    continue;
                }
                index = response.getConsulIndex();
                // last moves only after the notify, so each diff is against the list the listeners
                // last got.
                notifyListeners(service, last.getValue(), response.getValue());
                last = response;
            } catch (RuntimeException e) {
                // A failure after unsubscribe ends the thread without a warning.
                if (watchers.get(service) != Thread.currentThread()) {
                    return;
                }
                logger.warn("[atom consul] watch of {} failed: {}", service, e.getMessage());
                try {
                    Thread.sleep(ERROR_DELAY_MILLIS);
                } catch (InterruptedException interrupted) {
                    // An interrupt during the pause comes from unsubscribe, so the thread ends.
                    return;
                }
            }
        }
    }

    /**
     * Each listener gets instances of its own, since a listener may change their metadata. Besides
     * the whole list, the instances added and removed since the last change are passed.
     */
    private void notifyListeners(Service service, List<HealthService> previous, List<HealthService> now) {
        for (ServiceNotifyListener listener : listeners) {
            // removed starts as the old list and added as the new one, and each loses what the
            // other holds by ServiceInstance.equals; e.g. old a, b and new b, c give added c and
            // removed a.
            List<ServiceInstance> removed = toInstances(service, previous);
            List<ServiceInstance> added = toInstances(service, now);
            added.removeAll(removed);
            removed.removeAll(toInstances(service, now));
            // The whole current list goes first, then the changes, each only when it is not empty.
            listener.notify(service, toInstances(service, now));
            if (!added.isEmpty()) {
                listener.notifyOnAdded(service, added);
            }
            if (!removed.isEmpty()) {
                listener.notifyOnRemoved(service, removed);
            }
        }
    }

    private Response<List<HealthService>> query(Service service, QueryParams queryParams) {
        // setPassing(true) keeps only instances whose checks all pass, so an instance in
        // maintenance (setStatus DOWN in ConsulServiceRegistry) drops out.
        HealthServicesRequest request = HealthServicesRequest.newBuilder().setPassing(true)
                .setQueryParams(queryParams).setToken(token).build();
        return consulClient.getHealthServices(service.getName(), request);
    }

    private static List<ServiceInstance> toInstances(Service service, List<HealthService> healthServices) {
        List<ServiceInstance> instances = new ArrayList<>();
        for (HealthService healthService : healthServices) {
            HealthService.Service consulService = healthService.getService();
            ServiceInstance instance = new ServiceInstance(consulService.getId(), consulService.getAddress(),
                    consulService.getPort());
            instance.setService(service);
            // Meta is copied, or an empty map when Consul sends none, so each instance gets a map
            // of its own.
            instance.setAllMetadata(consulService.getMeta() == null ? new HashMap<>() : new HashMap<>(consulService.getMeta()));
            Map<String, String> tags = new HashMap<>();
            for (String tag : consulService.getTags()) {
                // Splits at the first '=': "zone=a=b" gives key zone and value "a=b"; a tag
                // without '=' becomes a key with an empty value.
                int separator = tag.indexOf('=');
                tags.put(separator < 0 ? tag : tag.substring(0, separator), separator < 0 ? "" : tag.substring(separator + 1));
            }
            instance.setTags(tags);
            instances.add(instance);
        }
        return instances;
    }
}
