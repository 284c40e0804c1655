/*
 * Adapts the common extension layer to the TSF platform. It covers client rule subscription,
 * choosing instances, the hooks that run before and after each call, and service discovery through
 * a Consul-backed client. Instance choice runs a fixed pipeline: circuit-breaker removal, then
 * lane filtering, then routing. The invoke hooks build an RpcContext, copy user tags onto tracing
 * spans, and consult the circuit breaker. They also read a few one-shot keys from the shared
 * rpc-info map, clearing each one as it is read. The after-hooks clear the unit context, and the
 * server side also returns rate-limiter thread counts. The discovery client is created on first
 * use and then shared by every discovery call.
 */
package com.tencent.tsf.femas.adaptor.tsf.api;

import com.tencent.tsf.atom.common.discovery.ServiceNotifyListener;
import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfCommonDiscoveryProperties;
import com.tencent.tsf.discovery.TsfConsulCommonDiscoveryClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheClient;
import com.tencent.tsf.discovery.cache.TsfDiscoveryCacheProperties;
import com.tencent.tsf.event.DiscoveryEventCollector;
import com.tencent.tsf.femas.adaptor.tsf.common.TsfAdaptorContext;
import com.tencent.tsf.femas.adaptor.tsf.governance.ratelimiter.TsfRateLimiter;
import com.tencent.tsf.femas.api.CommonExtensionLayer;
import com.tencent.tsf.femas.common.annotation.AdaptorComponent;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.ContextConstant;
import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.context.TracingContext;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Response;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.femas.common.entity.ServiceInstance;
import com.tencent.tsf.femas.common.header.AbstractRequestMetaUtils;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import com.tencent.tsf.femas.governance.circuitbreaker.FemasCircuitBreakerIsolationLevelEnum;
import com.tencent.tsf.femas.governance.circuitbreaker.ICircuitBreakerService;
import com.tencent.tsf.femas.governance.config.FemasPluginContext;
import com.tencent.tsf.femas.governance.lane.LaneService;
import com.tencent.tsf.femas.governance.plugin.config.ConfigHandlerUtils;
import com.tencent.tsf.femas.governance.plugin.config.enums.ConfigHandlerTypeEnum;
import com.tencent.tsf.femas.governance.ratelimit.FallbackAcquire;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiterManager;
import com.tencent.tsf.femas.governance.route.RouterManager;
import com.tencent.tsf.femas.governance.trace.TraceAdapter;
import com.tencent.tsf.unit.core.TencentUnitContext;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.entity.Tag;

@AdaptorComponent
public class TsfExtensionLayer extends CommonExtensionLayer {

    private static Logger logger = LoggerFactory.getLogger(TsfExtensionLayer.class);

    /**
     * Holds the first circuit breaker registered in the plugin context, fixed once when the class
     * loads and shared by all instances.
     */
    private static ICircuitBreakerService circuitBreakerService;

    /**
     * Shared by every instance. Both beforeClientInvoke and beforeServerInvoke cast it to
     * TsfAdaptorContext without a check, so those paths assume that concrete context type.
     */
    private static volatile Context commonContext = ContextFactory.getContextInstance();

    private static volatile ContextConstant contextConstant = ContextFactory.getContextConstantInstance();
    /**
     * Optional per-call override keys in the rpc-info map. Each is read and then set to null
     * within a single client call, so a value set once applies to only the next outgoing request.
     */
    public static final String TRACING_REMOTE_NAME_KEY = "tracing.remote.name";
    public static final String TRACING_LOCAL_PORT_KEY = "tracing.local.port";

    static {
        // Class initialization depends on at least one circuit breaker being registered, because
        // get(0) on an empty list throws and the class then fails to load.
        circuitBreakerService = FemasPluginContext.getCircuitBreakers().get(0);
    }

    /**
     * Created lazily by initTsfDiscoveryClient with double-checked locking. The volatile modifier
     * lets a thread that skips the lock still see a fully built client.
     */
    private volatile TsfConsulCommonDiscoveryClient tsfConsulDiscoveryClient;

    public void clientInit(Service service) {
        // TSF config is initialized only when the shared context really is the TSF adaptor
        // context. After that, circuit-breaker, lane, router and load-balance rules are subscribed
        // for the service.
        if (commonContext instanceof TsfAdaptorContext) {
            TsfAdaptorContext.initConfig();
        }
        // init circuit break rule
        ConfigHandlerUtils.subscribeServiceConfigFromMap(ConfigHandlerTypeEnum.CIRCUIT_BREAKER.getType(), service);
        // init lane rule
        ConfigHandlerUtils.subscribeServiceConfigFromMap(ConfigHandlerTypeEnum.LANE.getType(), service);
        // init router rule
        ConfigHandlerUtils.subscribeServiceConfigFromMap(ConfigHandlerTypeEnum.ROUTER.getType(), service);
        // init load balance rule
        ConfigHandlerUtils.subscribeServiceConfigFromMap(ConfigHandlerTypeEnum.LOAD_BALANCER.getType(), service);
    }

    @Override
    public void register(ServiceInstance instance) {
        super.register(instance);
        if (instance.getService() != null && instance.getService().getName() != null) {
            // Records the DNS-normalized instance id under the service name after the common
            // registration, and is skipped when the service or its name is null.
            TsfAdaptorContext.setServiceInstanceId(instance.getService().getName(), DiscoveryEventCollector.normalizeForDns(instance.getId()));
        }
    }

    /**
     * Filters run in a set order, each on the output of the previous one. Returns null rather than
     * an empty list when routing leaves nothing, for example 5 instances, 2 open breakers giving
     * 3, lane keeping 2, and a router returning 0.
     */
    public List<ServiceInstance> chooseServiceInstances(Request request, List<ServiceInstance> instances) {
        if (logger.isDebugEnabled()) {
            logger.debug("[chooseServiceInstance] request:{}, init instance size:{}, {}", request, instances.size(), instances);
        }

        Set<ServiceInstance> openInstances = circuitBreakerService.getOpenInstances(request);

        // 1. filter instance by CircuitBreaker
        if (!CollectionUtil.isEmpty(openInstances)) {
            // Removes the open instances from the caller's own list in place, so the list passed
            // in is changed.
            instances.removeAll(openInstances);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("[chooseServiceInstance] request:{}, after remove open instance size:{},{}", request, instances.size(), instances);
        }

        // Warns only when the breaker filter caused the emptiness, not when the input was already
        // empty.
        if (CollectionUtil.isNotEmpty(openInstances) && CollectionUtil.isEmpty(instances)) {
            logger.warn("[chooseServiceInstance] request:{}, after remove open instance:{}, instances is empty", request, openInstances);
        }

        // 2. filter the list of provider instances with Lane
        List<ServiceInstance> filteredLaneProviders = LaneService.filterInstancesWithLane(request.getTargetService(), instances);

        if (logger.isDebugEnabled()) {
            logger.debug("[chooseServiceInstance] request:{}, after lane filter size:{}, {}", request, filteredLaneProviders.size(), filteredLaneProviders);
        }

        // The two warnings tell apart a lane filter that emptied a non-empty list from input that
        // was already empty.
        if (CollectionUtil.isNotEmpty(instances) && CollectionUtil.isEmpty(filteredLaneProviders)) {
            logger.warn("[chooseServiceInstance] request:{}, after lane filter, instances is empty, origin:{}", request, instances);
        } else if (CollectionUtil.isEmpty(instances) && CollectionUtil.isEmpty(filteredLaneProviders)) {
            logger.warn("[chooseServiceInstance] request:{}, before and after lane filter, instances is empty, origin:{}", request, filteredLaneProviders);
        }

        // 3. route
        List<ServiceInstance> routeInstances = RouterManager.route(request.getTargetService(), filteredLaneProviders);

        if (logger.isDebugEnabled()) {
            logger.debug("[chooseServiceInstance] request:{}, after router size:{}, {}", request, routeInstances.size(), routeInstances);
        }

        // Both branches return null whenever routing yields nothing, whether or not the lane
        // filter had left any instances.
        if (CollectionUtil.isNotEmpty(filteredLaneProviders) && CollectionUtil.isEmpty(routeInstances)) {
            logger.warn("[chooseServiceInstance] request:{}, after router, instances is empty, origin:{}", request, filteredLaneProviders);
            return null;
        } else if (CollectionUtil.isEmpty(filteredLaneProviders) && CollectionUtil.isEmpty(routeInstances)) {
            logger.warn("[chooseServiceInstance] request:{}, before and after router, instances is empty, origin:{}", request, filteredLaneProviders);
            return null;
        }
        return routeInstances;
    }

    public RpcContext beforeClientInvoke(Request request, AbstractRequestMetaUtils headerUtils) {
        // Timestamps are taken only with debug enabled. t1 to t4 split the time into
        // preprocessing, span tagging and the breaker check.
        long t1 = 0L;
        if (logger.isDebugEnabled()) {
            t1 = System.currentTimeMillis();
        }

        // UpdateRequestNamespace
        updateRequestNamespace(request);

        // The target namespace has already been rewritten, so every later step sees the redirected
        // service.
        RpcContext rpcContext = new RpcContext();

        // Update the service namespace name for tracing before the current request preprocessing is completed
        TracingContext tracingContext = new TracingContext();
        // Tracing start time is taken here, before preprocessing and header handling run.
        tracingContext.setStartTime(System.currentTimeMillis());
        updateTracingServiceNamespace(tracingContext, request);
        updateTracingLocalPort(tracingContext);
        rpcContext.setTracingContext(tracingContext);

        // Preprocessing comes before the header utilities are filled, so the serialized tags
        // reflect this request.
        commonContext.requestPreprocess(request);

        headerUtils.preprocess();

        headerUtils.setRequestMetas(commonContext.getRequestMetaSerializeTags());

        long t2 = 0L;
        if (logger.isDebugEnabled()) {
            t2 = System.currentTimeMillis();
        }

        TraceAdapter.setSpanAttribute(rpcContext);

        // The TSF user tags are added to the current span under a "custom." prefix.
        List<Tag> userTags = ((TsfAdaptorContext) commonContext).getTsfUserTags();

        // TSF customize attribute
        Map<String, String> map = new HashMap<>();
        // putIfAbsent keeps the first value of a duplicate key: tags (env,a) then (env,b) give
        // custom.env=a.
        userTags.forEach(tag -> map.putIfAbsent("custom." + tag.getKey(), tag.getValue()));
        TraceAdapter.setSpanAttribute(map);

        long t3 = 0L;
        if (logger.isDebugEnabled()) {
            t3 = System.currentTimeMillis();
        }

        // After the instance has been chosen, check the circuit breaker to decide whether the request is sent
        if (request.isDoneChooseInstance() && !circuitBreakerService.tryAcquirePermission(request)) {
            FemasCircuitBreakerIsolationLevelEnum isolationLevel =
                circuitBreakerService.getServiceCircuitIsolationLevel(request.getTargetService());
            rpcContext.setErrorStatus(new ErrorStatus(ErrorStatus.Code.CIRCUIT_BREAKER, isolationLevel.name()));
        }
        if (logger.isDebugEnabled()) {
            long t4 = System.currentTimeMillis();
            // Logged at info level but reached only when debug is enabled.
            logger.info("[time-debug] beforeClientInvoke, service:{},time,{},{},{}", request.getTargetService().getName(), (t2 - t1),
                (t3 - t2), (t4 - t3));
        }
        return rpcContext;
    }

    public RpcContext beforeServerInvoke(Request request, AbstractRequestMetaUtils headerUtils, boolean clearTencentUnitContext) {
        // Before any processing, clear the Tencent Unit Context
        if (clearTencentUnitContext) {
            // Clears the unit context before the common server-side processing runs, so that
            // processing starts without leftover unit values.
            TencentUnitContext.removeAll();
        }
        RpcContext result = super.beforeServerInvoke(request, headerUtils);

        // Read after super.beforeServerInvoke. A non-empty upstream lane id is tagged on the span
        // as lane-id.
        String upstreamLaneId = Context.getRpcInfo().get("source.lane.id");
        if (StringUtils.isNotEmpty(upstreamLaneId)) {
            Map<String, String> map = new HashMap<>(1);
            map.put("lane-id", upstreamLaneId);
            TraceAdapter.setSpanAttribute(map);
        }

        List<Tag> userTags = ((TsfAdaptorContext) commonContext).getTsfUserTags();

        // TSF follow up the protocol to process user tags
        if (CollectionUtil.isNotEmpty(userTags)) {
            Map<String, String> map = new HashMap<>();
            userTags.forEach(tag -> map.putIfAbsent("custom." + tag.getKey(), tag.getValue()));
            // Server-side user tags are written straight onto the current OpenTelemetry span, and
            // only when there is at least one tag.
            setServerSpanAttribute(map);
        }

        String sourceServiceName = Context.getRpcInfo().get("source.service.name");
        if (StringUtils.isNotEmpty(sourceServiceName)) {
            // Tells the tracer which remote service called in, when the caller's name is known.
            TraceAdapter.setRemoteServiceNameInServer(sourceServiceName);
        }
        return result;
    }

    @Override
    public RpcContext beforeServerInvoke(Request request, AbstractRequestMetaUtils headerUtils) {
        // The default server path always clears the unit context first.
        return beforeServerInvoke(request, headerUtils, true);
    }

    public List<ServiceInstance> subscribe(Service service, List<ServiceNotifyListener> listeners) {
        // Subscribes the service and registers any listeners before reading the instances. A null
        // or empty listener list skips registration.
        initTsfDiscoveryClient();

        //Add Subscription
        tsfConsulDiscoveryClient.subscribe(service);

        // Add listener
        if (!CollectionUtil.isEmpty(listeners)) {
            for (ServiceNotifyListener serviceNotifyListener : listeners) {
                tsfConsulDiscoveryClient.addNotifyListener(serviceNotifyListener);
            }
        }

        List<ServiceInstance> serviceInstances = tsfConsulDiscoveryClient.getInstances(service);

        return serviceInstances;

    }

    public List<ServiceInstance> getInstance(String serviceName, String namespace) {
        initTsfDiscoveryClient();
        // The Service constructor takes the namespace first, then the service name.
        List<ServiceInstance> serviceInstances = tsfConsulDiscoveryClient.getInstances(new Service(namespace, serviceName));

        return serviceInstances;
    }

    public List<String> getAllServices() {
        initTsfDiscoveryClient();
        return tsfConsulDiscoveryClient.getAllServices();
    }

    private void initTsfDiscoveryClient() {
        if (tsfConsulDiscoveryClient == null) {
            synchronized (this) {
                if (tsfConsulDiscoveryClient == null) {
                    // Host and port come from the registry config map. Integer.valueOf throws
                    // NumberFormatException when registryPort is missing or not numeric. The field
                    // then stays null, so the next call tries again.
                    String host = commonContext.getRegistryConfigMap().get("registryHost");
                    Integer port = Integer.valueOf(commonContext.getRegistryConfigMap().get("registryPort"));
                    String token = commonContext.getToken();

                    TsfCommonDiscoveryProperties tsfCommonDiscoveryProperties = new TsfCommonDiscoveryProperties();
                    tsfCommonDiscoveryProperties.setAclToken(token);
                    TsfConsulClient tsfConsulClient = new TsfConsulClient(host, port);

                    // The client is published only once fully built, together with its
                    // token-bearing properties and a fresh cache client.
                    tsfConsulDiscoveryClient = new TsfConsulCommonDiscoveryClient(tsfConsulClient, tsfCommonDiscoveryProperties, new TsfDiscoveryCacheClient(new TsfDiscoveryCacheProperties()));
                }
            }
        }
    }

    @Override
    public void afterServerInvoke(Response response, RpcContext rpcContext) {
        // Clears the unit context after the common handling. Thread-count release below needs the
        // Service and the FallbackAcquire stored in the context map under their class names.
        super.afterServerInvoke(response, rpcContext);
        // clean unit context
        TencentUnitContext.removeAll();

        Service service = (Service) rpcContext.getContextMap().get(Service.class.getName());
        if (service == null) {
            return;
        }
        // The limiter for this service is cast to the TSF limiter type. A missing limiter or
        // missing acquire record ends the method quietly.
        TsfRateLimiter rateLimiter = (TsfRateLimiter) RateLimiterManager.getRateLimiter(service);
        FallbackAcquire fallbackAcquire = (FallbackAcquire) rpcContext.getContextMap().get(FallbackAcquire.class.getName());
        if (rateLimiter == null || fallbackAcquire == null) {
            return;
        }
        // Only an acquisition that actually succeeded is released, and only for the rules that
        // passed.
        if (fallbackAcquire.isAcquire()) {
            rateLimiter.tryReleaseThreadCount(fallbackAcquire.getPassRules());
        }
    }
    @Override
    public void afterClientInvoke(Request request, Response response, RpcContext rpcContext) {
        super.afterClientInvoke(request, response, rpcContext);
        // Clears the unit context after each client call so its values do not outlive the call.
        TencentUnitContext.removeAll();
    }

    /**
     * Set the local port for tracing
     * @param tracingContext
     */
    private void updateTracingLocalPort(TracingContext tracingContext) {
        //     * 1.Extract localPort from customized context
        String tracingLocalPort = Context.getRpcInfo().get(TRACING_LOCAL_PORT_KEY);
        // Setting the key to null makes the override apply to this one call only.
        Context.getRpcInfo().put(TRACING_LOCAL_PORT_KEY, null);

        //     * 2.Extract localPort from system tags of context
        if (StringUtils.isEmpty(tracingLocalPort)) {
            // Falls back to the local port system tag when no override was given.
            tracingLocalPort = Context.getSystemTag(contextConstant.getLocalPort());
        }

        if (StringUtils.isNotEmpty(tracingLocalPort)) {
            // Integer.valueOf throws NumberFormatException on a non-numeric port string. With no
            // port found, the local port is simply left unset.
            tracingContext.setLocalPort(Integer.valueOf(tracingLocalPort));
        }
    }

    /**
     * Set namespace name in tracing trace
     * @param request
     */
    private void updateTracingServiceNamespace(TracingContext tracingContext, Request request) {
        //     * 1.Extract TSF serviceName from customized context
        String tracingRemoteName = Context.getRpcInfo().get(TRACING_REMOTE_NAME_KEY);
        // One-shot like the local port key: cleared right after it is read.
        Context.getRpcInfo().put(TRACING_REMOTE_NAME_KEY, null);

        //     * 2.Use serviceName in request if value of tracingRemoteName is empty
        if (StringUtils.isEmpty(tracingRemoteName)) {
            // Without an override, the target service name is the remote name.
            tracingRemoteName = request.getTargetService().getName();
        }
        tracingContext.setRemoteServiceName(tracingRemoteName);

        //     * 3.Extract TSF namespaceID from system tags of context
        String namespace = TsfAdaptorContext.getSystemTag("namespace.id");

        // remote.namespace.id
        if (StringUtils.isNotEmpty(namespace)) {
            // The destination keys below are filled only when a namespace id is known, and keys
            // that already hold a value are never overwritten.
            tracingContext.setRemoteNamespaceId(namespace);

            // set destination.service.name
            if (StringUtils.isEmpty(Context.getRpcInfo().get("destination.service.name"))) {
                Context.getRpcInfo().put("destination.service.name", tracingRemoteName);
            }

            // set destination.namespace.service.name
            if (StringUtils.isEmpty(Context.getRpcInfo().get("destination.namespace.service.name"))) {
                // With namespace "ns-1" and remote name "order" this gives "ns-1/order".
                Context.getRpcInfo().put("destination.namespace.service.name", namespace + "/" + tracingRemoteName);
            }
            // set destination.namespace.service.interface

            if (StringUtils.isNotEmpty(Context.getRpcInfo().get("interface"))) {
                // An interface value already in rpc info takes priority: "ns-1/order" plus
                // "com.Foo" gives "ns-1/order/com.Foo".
                if (StringUtils.isNotEmpty(Context.getRpcInfo().get("destination.namespace.service.name")) && StringUtils
                    .isEmpty(Context.getRpcInfo().get("destination.namespace.service.interface"))) {
                    Context.getRpcInfo().put("destination.namespace.service.interface", Context.getRpcInfo().get("destination.namespace.service.name") + "/" + Context.getRpcInfo().get("interface"));
                }
            } else {
                if (StringUtils.isNotEmpty(Context.getRpcInfo().get("destination.namespace.service.name")) && StringUtils
                    .isEmpty(Context.getRpcInfo().get("destination.namespace.service.interface"))) {
                    // Otherwise the request's own interface name is appended to the namespaced
                    // service name.
                    Context.getRpcInfo().put("destination.namespace.service.interface", Context.getRpcInfo().get("destination.namespace.service.name") + "/" + request.getInterfaceName());
                }
            }
        }
    }

    private void updateRequestNamespace(Request request) {
        // A one-shot target namespace from cloud-space routing, cleared as soon as it is read.
        String unitNamespaceId = Context.getRpcInfo().get("CloudSpaceRouteTargetNamespaceId");
        Context.getRpcInfo().put("CloudSpaceRouteTargetNamespaceId", null);
        if (StringUtils.isNotEmpty(unitNamespaceId) && request.getTargetService() != null) {
            // Moves the request to that namespace only when a value exists and the request has a
            // target service.
            request.getTargetService().setNamespace(unitNamespaceId);
        }
    }

    /**
     * Customized tag of server side
     *
     * @param map
     */
    private static void setServerSpanAttribute(Map<String, String> map) {
        // Span.current() returns a non-recording span when none is active, and attributes set on
        // it are dropped.
        Span span = Span.current();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            span.setAttribute(entry.getKey(), entry.getValue());
        }
    }
}
