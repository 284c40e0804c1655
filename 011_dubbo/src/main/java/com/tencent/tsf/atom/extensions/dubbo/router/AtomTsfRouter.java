/*
 * Adapts Dubbo's router hook to the governance pipeline. Each route call turns the candidate
 * invokers into service instances and records the request in the shared TsfContext RPC info. It
 * then narrows the instances by circuit-breaker state, lane and route rules before a load balancer
 * picks one. The chosen instance is mapped back to its invoker and returned as a one-element list,
 * or an empty list when nothing can be selected. The static block runs once at class
 * initialisation, before any router exists; the namespace is read lazily on the first route call
 * and cached.
 */
package com.tencent.tsf.atom.extensions.dubbo.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.adaptor.tsf.governance.loadbalance.TsfLoadBalancerHandler;
import com.tencent.tsf.atom.adaptor.tsf.governance.router.TsfRouterHandler;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.atom.extensions.dubbo.util.CommonUtils;
import com.tencent.tsf.femas.governance.circuitbreaker.service.CircuitBreakerService;
import com.tencent.tsf.femas.governance.lane.LaneService;
import com.tencent.tsf.atom.governance.loadbalance.LoadbalancerManager;
import com.tencent.tsf.atom.governance.loadbalance.exception.AtomNoAvailableInstanceException;
import com.tencent.tsf.femas.governance.route.RouterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * dubbo 路由器 tsf 服务发现
 *
 */
public class AtomTsfRouter implements Router {
    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AtomTsfRouter.class);
    /**
     * namespace
     */
    private volatile String namespace;

    /**
     * 初始化上下文并订阅路由及负载均衡配置
     */
    static {
        // Initialises the context before the namespace system tag is read from it below.
        TsfContext.init();
        // init route config
        Service service = new Service(TsfContext.getSystemTag("namespace.id"), "");
        // The service name is empty here: route configuration is subscribed by namespace alone,
        // while the whole Service goes to the load-balance affinity subscription.
        TsfRouterHandler.subscribeNamespaceRouteConfig(service.getNamespace());
        TsfLoadBalancerHandler.subscribeLoadBalanceAffinityConfig(service);
    }

    /**
     * 构造方法
     *
     * @param url
     */
    public AtomTsfRouter(URL url) {
        // The URL is only logged and not stored, which is why getUrl returns null.
        LOGGER.info("init AtomTsfRouter:" + url);
    }

    /**
     * getUrl
     *
     * @return
     */
    public URL getUrl() {
        return null;
    }

    /**
     * route
     *
     * @param invokers
     * @param url
     * @param invocation
     * @param <T>
     * @return
     * @throws RpcException
     */
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        // Double-checked lazy initialisation: the volatile field makes the value written inside
        // the lock visible to threads that skip it. If the tag is still empty, the check and
        // lookup repeat on later calls.
        if (StringUtils.isEmpty(namespace)) {
            synchronized (this) {
                // double check
                if (StringUtils.isEmpty(namespace)) {
                    namespace = TsfContext.getSystemTag("namespace.id");
                }
            }
        }
        String serviceName = CommonUtils.toServiceName(url.getServiceInterface());
        Service service = new Service(namespace, serviceName);
        // 将invokers转换为注册中心实例服务列表
        Map<ServiceInstance, Invoker<T>> serviceInstanceInvokerMap = parseInvokers(invokers, service);
        // The key set is copied into a new list so that removeAll below trims the candidates
        // without touching the map, which is still needed to turn the chosen instance back into an
        // invoker.
        List<ServiceInstance> serviceInstanceList = new ArrayList<>(serviceInstanceInvokerMap.keySet());
        // init target request
        Request request = new Request();
        request.setTargetMethodName(invocation.getMethodName());
        request.setTargetService(service);
        // The signature is "POST/" plus the method name, so a call to sayHello gives
        // "POST/sayHello".
        request.setTargetMethodSig("POST" + "/" + request.getTargetMethodName());
        // The request is stored on the shared RPC info, and the instance is added to it after
        // selection, so later readers of the context see the target.
        TsfContext.getRpcInfo().setRequest(request);
        TsfContext.getRpcInfo().put("destination.service.name", service.getName());
        TsfContext.getRpcInfo().put("destination.namespace.id", service.getNamespace());
        TsfContext.getRpcInfo().put("destination.interface", invocation.getMethodName());
        // circuit breaker
        Set<ServiceInstance> openInstances = CircuitBreakerService.getInstance().getOpenInstances(request);
        // Instances whose breaker is open are dropped; when there are none, the list is left as it
        // is.
        if (!CollectionUtil.isEmpty(openInstances)) {
            serviceInstanceList.removeAll(openInstances);
        }
        // lane service
        List<ServiceInstance> filteredLaneProviders = LaneService.filterInstancesWithLane(service, serviceInstanceList);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[AtomTsfRouter] service:" + service + ", valid providers:" + filteredLaneProviders);
        }
        // tsf router manager
        List<ServiceInstance> routeInstances = (List) RouterManager.route(service, filteredLaneProviders);
        // loadbalancer
        ServiceInstance instance = null;
        // An AtomNoAvailableInstanceException is turned into an empty invoker list instead of
        // being thrown from this router.
        try {
            // 选择可用实例
            instance = LoadbalancerManager.select(routeInstances);
        } catch (AtomNoAvailableInstanceException ex) {
            return Collections.emptyList();
        }
        request.setTargetServiceInstance(instance);
        request.setInterfaceName(invocation.getMethodName());
        // Maps the selected instance back to the invoker it was built from in parseInvokers.
        Invoker<T> invoker = serviceInstanceInvokerMap.get(instance);
        List<Invoker<T>> invokerList = new ArrayList<Invoker<T>>();
        invokerList.add(invoker);
        return invokerList;
    }

    /**
     * 解析invokers, 将其转化为ServiceInstance
     *
     * @param invokers
     * @param service
     * @param <T>
     * @return
     */
    private <T> Map<ServiceInstance, Invoker<T>> parseInvokers(List<Invoker<T>> invokers, Service service) {
        // Builds one ServiceInstance per invoker from its URL host, port and parameters. In a
        // HashMap, an instance equal to an earlier one replaces that entry.
        Map<ServiceInstance, Invoker<T>> serviceInstances = new HashMap<ServiceInstance, Invoker<T>>();
        for (Invoker<T> invoker : invokers) {
            URL url = invoker.getUrl();
            ServiceInstance serviceInstance = new ServiceInstance();
            serviceInstance.setHost(url.getHost());
            serviceInstance.setPort(url.getPort());
            serviceInstance.setService(service);
            serviceInstance.setAllMetadata(url.getParameters());
            serviceInstances.put(serviceInstance, invoker);
        }
        return serviceInstances;
    }

    /**
     * Fixed priority of 0.
     */
    public int getPriority() {
        return 0;
    }

    @Override
    public int compareTo(Router o) {
        // Every router compares as equal, so this router states no ordering.
        return 0;
    }

}
