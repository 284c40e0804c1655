/*
 * Filters the delegate's instance list through femas governance before Spring Cloud load balancing
 * picks an instance. For each request it records call details in the shared Context RPC info and
 * converts the Spring instances to femas instances with the given converters. It then reuses or
 * creates the femas request held in Context and checks the circuit breaker. The extension layer
 * chooses the allowed instances, which are mapped back to the original Spring instances and
 * returned as a Flux of one list.
 */
package com.tencent.tsf.loadbalancer;

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.api.IExtensionLayer;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.ErrorContextHolder;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;
import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverterUtils;
import com.tencent.tsf.femas.governance.circuitbreaker.CircuitBreakerExceptionManager;
import com.tencent.tsf.femas.governance.circuitbreaker.FemasCircuitBreakerIsolationLevelEnum;
import com.tencent.tsf.femas.governance.circuitbreaker.ICircuitBreakerService;
import com.tencent.tsf.femas.governance.config.FemasPluginContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.loadbalancer.core.DelegatingServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;

public class TsfRouterServiceInstanceListSupplier extends DelegatingServiceInstanceListSupplier {

    private static final Logger logger = LoggerFactory.getLogger(TsfRouterServiceInstanceListSupplier.class);

    /**
     * Keyed by instance class; it is used both to convert Spring instances to femas instances and,
     * through getOrigin, to map chosen femas instances back.
     */
    private final Map<Class<?>, DiscoveryServerConverter> convertersMap;
    /**
     * Resolved once, when the class loads, from the first registered circuit breaker, so at least
     * one breaker must be registered by then.
     */
    private static final ICircuitBreakerService circuitBreakerService
            = FemasPluginContext.getCircuitBreakers().get(0);
    private static IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();
    private boolean tsfLoadBalancerEnabled;

    public TsfRouterServiceInstanceListSupplier(ServiceInstanceListSupplier delegate,
                                                List<DiscoveryServerConverter> converters, boolean tsfLoadBalancerEnabled) {
        super(delegate);
        this.convertersMap = DiscoveryServerConverterUtils.getConverterMap(converters);
        this.tsfLoadBalancerEnabled = tsfLoadBalancerEnabled;
    }

    @Override
    public Flux<List<ServiceInstance>> get() {
        // Only the request-aware overload works, because routing needs the request context to fill
        // the RPC info.
        throw new UnsupportedOperationException(
                "TsfRouterServiceInstanceListSupplier do not support this method.");
    }

    @Override
    public Flux<List<ServiceInstance>> get(Request request) {
        // Path and HTTP method are recorded only for a RequestDataContext; for other contexts
        // these keys keep whatever values Context already held.
        if (request.getContext() instanceof RequestDataContext) {
            RequestDataContext requestDataContext = (RequestDataContext) request.getContext();
            Context.getRpcInfo().put("destination.interface",
                    requestDataContext.getClientRequest().getUrl().getPath());
            Context.getRpcInfo().put("request.http.method",
                    requestDataContext.getClientRequest().getHttpMethod().name());
        }

        // Copies this service's own name and namespace into the source keys, so governance rules
        // see the caller as the source of the call.
        Context.getRpcInfo().put("source.service.name",
                Context.getRpcInfo().get("service.name"));
        Context.getRpcInfo().put("source.namespace.id",
                Context.getRpcInfo().get("namespace.id"));
        List<ServiceInstance> springCloudinstanceList = getSpringCloudInstanceList(getDelegate().get());
        // Emits one empty list rather than an empty Flux, so the balancer's next() still receives
        // a value and answers with an EmptyResponse.
        if (CollectionUtils.isEmpty(springCloudinstanceList)) {
            return Flux.fromIterable(Collections.singletonList(Collections.emptyList()));
        }

        List<com.tencent.tsf.femas.common.entity.ServiceInstance> tsfInstanceList = new ArrayList<>(
                springCloudinstanceList.size());
        // Instances that no converter maps to a femas instance (null result) are dropped without a
        // warning.
        for (ServiceInstance instance : springCloudinstanceList) {
            com.tencent.tsf.femas.common.entity.ServiceInstance tsfInstance =
                    DiscoveryServerConverterUtils.convert(convertersMap, instance);
            if (tsfInstance != null) {
                tsfInstanceList.add(tsfInstance);
            }
        }

        com.tencent.tsf.femas.common.entity.Request femasRequest = Context.getFemasRpcRequest();
        // When Context holds no femas request yet, one is built here and the breaker check below
        // is skipped for this call.
        boolean beforeInvokeFlag = true;
        if (femasRequest == null) {
            // This must return before getFemasRequest runs, because that method reads element 0 of
            // the list.
            if (tsfInstanceList.isEmpty()) {
                return Flux.fromIterable(Collections.singletonList(Collections.emptyList()));
            }
            femasRequest = getFemasRequest(tsfInstanceList);
            Context.setFemasRpcRequest(femasRequest);
            beforeInvokeFlag = false;
        } else {
            // A request that already exists is retargeted to the first non-null namespace found
            // among the instances; an empty or null result leaves its namespace unchanged.
            String namespace = getNamespace(tsfInstanceList);
            if (StringUtils.isNotEmpty(namespace)) {
                femasRequest.getTargetService().setNamespace(namespace);
            }
        }

        // A rejection is logged, stored in ErrorContextHolder and thrown straight out of
        // get(request), not delivered as a Flux error signal.
        if (beforeInvokeFlag && !circuitBreakerService.tryAcquirePermission(femasRequest)) {
            FemasCircuitBreakerIsolationLevelEnum isolationLevel =
                    circuitBreakerService.getServiceCircuitIsolationLevel(femasRequest.getTargetService());
            String errorMessage = "[CircuitBreakerError] CircuitBreaker Error. IsolationLevel : " + isolationLevel
                    + ", Request : " + femasRequest;
            RuntimeException circuitBreakerException = CircuitBreakerExceptionManager.
                    getCircuitBreakerExceptionGenerator()
                    .getCircuitBreakerException(errorMessage);
            logger.error(errorMessage);
            ErrorContextHolder.get().putCircuitBreakerError(circuitBreakerException);
            throw circuitBreakerException;
        }

        /* 走到tsf的负载均衡 , 这里就是实现tsf那一套负载算法*/
        List<com.tencent.tsf.femas.common.entity.ServiceInstance> resultList =
                extensionLayer.chooseServiceInstances(femasRequest, tsfInstanceList);
        // A null or empty choice gives one empty list, the same result as the earlier empty cases.
        if (CollectionUtil.isEmpty(resultList)) {
            return Flux.fromIterable(Collections.singleton(Collections.emptyList()));
        }

        // Each chosen femas instance is mapped back to its original Spring instance, and the order
        // chosen by the extension layer is kept.
        List<ServiceInstance> originResultList = resultList.stream()
                .map(instance -> DiscoveryServerConverterUtils.getOrigin(convertersMap, instance))
                .collect(Collectors.toList());

        return Flux.fromIterable(Collections.singleton(originResultList));
    }

    /**
     * Needs a non-empty list: the target name comes from the first instance and the namespace from
     * getNamespace. The request object is registered in RPC info before its target is set, which
     * works because both refer to the same object.
     */
    private com.tencent.tsf.femas.common.entity.Request getFemasRequest(
            List<com.tencent.tsf.femas.common.entity.ServiceInstance> tsfInstanceList) {
        com.tencent.tsf.femas.common.entity.Request request
                = new com.tencent.tsf.femas.common.entity.Request();
        Service service = new Service();
        service.setNamespace(getNamespace(tsfInstanceList));
        service.setName(tsfInstanceList.get(0).getService().getName());
        Context.getRpcInfo().setRequest(request);
        request.setTargetService(service);
        return request;
    }

    /**
     * Returns the first non-null namespace in list order, or null for an empty list or when every
     * namespace is null. For example, namespaces [null, "ns-a", "ns-b"] give "ns-a".
     */
    private String getNamespace(List<com.tencent.tsf.femas.common.entity.ServiceInstance> tsfInstanceList) {
        if (CollectionUtil.isEmpty(tsfInstanceList)) {
            return null;
        }
        String namespace = null;
        for (com.tencent.tsf.femas.common.entity.ServiceInstance tsfInstance : tsfInstanceList) {
            if (tsfInstance.getService().getNamespace() != null) {
                namespace = tsfInstance.getService().getNamespace();
                break;
            }
        }
        return namespace;
    }

    private List<ServiceInstance> getSpringCloudInstanceList(Flux<List<ServiceInstance>> servers) {
        // A synchronized list is used because the subscriber may add items from a thread other
        // than the caller's.
        List<ServiceInstance> serviceInstanceList = Collections.synchronizedList(new ArrayList<ServiceInstance>());
        // Each emitted list is copied and then flattened. The result holds only what is emitted
        // while subscribe runs, because nothing waits for later emissions.
        servers.flatMap(serviceInstances -> Flux.fromIterable(new ArrayList<>(serviceInstances)))
                .subscribe(instance -> serviceInstanceList.add(instance));
        return serviceInstanceList;
    }

}
