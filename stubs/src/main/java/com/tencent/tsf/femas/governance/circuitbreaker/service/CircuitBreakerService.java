package com.tencent.tsf.femas.governance.circuitbreaker.service;

/*
 * Stand-in for the femas framework's circuit breaker service (femas-governance): one breaker per
 * service, API or instance, as the target service's rule says.
 */

import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.governance.circuitbreaker.CircuitBreakerRule;
import com.tencent.tsf.femas.governance.circuitbreaker.FemasCircuitBreakerIsolationLevelEnum;
import com.tencent.tsf.femas.governance.circuitbreaker.ICircuitBreakerService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CircuitBreakerService implements ICircuitBreakerService {

    private static final CircuitBreakerService INSTANCE = new CircuitBreakerService();

    private final Map<Service, CircuitBreakerRule> rules = new ConcurrentHashMap<>();

    private final Map<String, Breaker> breakers = new ConcurrentHashMap<>();

    public static CircuitBreakerService getInstance() {
        return INSTANCE;
    }

    /**
     * Null removes the service's rule; either way its breakers start closed again.
     */
    public void refreshCircuitBreakerRule(Service service, CircuitBreakerRule rule) {
        if (rule == null) {
            rules.remove(service);
        } else {
            rules.put(service, rule);
        }
        breakers.keySet().removeIf(key -> key.startsWith(service + "|"));
    }

    @Override
    public Set<ServiceInstance> getOpenInstances(Request request) {
        Set<ServiceInstance> open = new HashSet<>();
        CircuitBreakerRule rule = rules.get(request.getTargetService());
        if (rule != null && rule.getIsolationLevel() == FemasCircuitBreakerIsolationLevelEnum.INSTANCE) {
            String prefix = request.getTargetService() + "|";
            breakers.forEach((key, breaker) -> {
                if (key.startsWith(prefix) && breaker.isOpen(rule)) {
                    open.add(breaker.instance);
                }
            });
        }
        return open;
    }

    @Override
    public boolean tryAcquirePermission(Request request) {
        CircuitBreakerRule rule = rules.get(request.getTargetService());
        if (rule == null) {
            return true;
        }
        Breaker breaker = breakers.get(key(rule, request));
        return breaker == null || breaker.tryAcquire(rule);
    }

    @Override
    public FemasCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(Service service) {
        CircuitBreakerRule rule = rules.get(service);
        return rule == null ? null : rule.getIsolationLevel();
    }

    @Override
    public void handleSuccessfulServiceRequest(Request request, long duration) {
        record(request, false);
    }

    @Override
    public void handleFailedServiceRequest(Request request, long duration, Throwable throwable) {
        record(request, true);
    }

    private void record(Request request, boolean failed) {
        CircuitBreakerRule rule = rules.get(request.getTargetService());
        if (rule != null) {
            breakers.computeIfAbsent(key(rule, request), key -> new Breaker(request.getTargetServiceInstance()))
                    .record(rule, failed);
        }
    }

    private static String key(CircuitBreakerRule rule, Request request) {
        String service = request.getTargetService() + "|";
        switch (rule.getIsolationLevel()) {
            case API:
                return service + request.getInterfaceName();
            case INSTANCE:
                ServiceInstance instance = request.getTargetServiceInstance();
                return service + instance.getHost() + ":" + instance.getPort();
            default:
                return service;
        }
    }

    /**
     * Closed: keeps the outcomes of the last minimumNumberOfCalls calls. Open: refuses until the
     * wait is over, then lets one trial call through (half open), whose outcome closes or reopens
     * it.
     */
    private static class Breaker {
        final ServiceInstance instance;
        final Deque<Boolean> outcomes = new ArrayDeque<>();
        long openedAt = -1;
        boolean trialInFlight;

        Breaker(ServiceInstance instance) {
            this.instance = instance;
        }

        synchronized boolean isOpen(CircuitBreakerRule rule) {
            return openedAt >= 0 && System.currentTimeMillis() - openedAt < rule.getWaitDurationInOpenState();
        }

        synchronized boolean tryAcquire(CircuitBreakerRule rule) {
            if (openedAt < 0) {
                return true;
            }
            if (isOpen(rule) || trialInFlight) {
                return false;
            }
            trialInFlight = true;
            return true;
        }

        synchronized void record(CircuitBreakerRule rule, boolean failed) {
            if (openedAt >= 0) {
                trialInFlight = false;
                if (failed) {
                    openedAt = System.currentTimeMillis();
                } else {
                    openedAt = -1;
                    outcomes.clear();
                }
                return;
            }
            outcomes.addLast(failed);
            if (outcomes.size() > rule.getMinimumNumberOfCalls()) {
                outcomes.removeFirst();
            }
            long failures = outcomes.stream().filter(Boolean::booleanValue).count();
            if (outcomes.size() >= rule.getMinimumNumberOfCalls()
                    && failures * 100 >= (long) rule.getFailureRateThreshold() * outcomes.size()) {
                openedAt = System.currentTimeMillis();
            }
        }
    }
}
