/*
 * Wraps a reactive Feign call with Femas governance hooks around load-balanced instance selection.
 * It builds a Femas Request from the target host and local namespace, then runs clientInit and
 * beforeClientInvoke. It copies the RPC context so the lambda that executes the request can
 * restore it. The chosen URI and the raw response are handed to the reporting step through
 * per-call atomics captured by the lambdas. doAfter fills the tracing context, calls
 * afterClientInvoke and clears the request stored in Context.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign.reactive;

import com.tencent.tsf.femas.api.ExtensionManager;
import com.tencent.tsf.femas.api.IExtensionLayer;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.context.ContextConstant;
import com.tencent.tsf.femas.common.context.RpcContext;
import com.tencent.tsf.femas.common.context.TracingContext;
import com.tencent.tsf.femas.common.context.factory.ContextFactory;
import com.tencent.tsf.femas.common.entity.ErrorStatus;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.common.entity.Service;
import com.tencent.tsf.instrumentation.feign.ReactiveFeignHeaderUtils;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.reactivestreams.Publisher;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerUriTools;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.util.ReflectionUtils;

import reactivefeign.client.ReactiveHttpClient;
import reactivefeign.client.ReactiveHttpRequest;
import reactivefeign.client.ReactiveHttpResponse;
import reactivefeign.publisher.MonoPublisherHttpClient;
import reactivefeign.publisher.PublisherHttpClient;

import reactor.core.publisher.Mono;

/**
 * @description : ReactiveFeign异步调用链路工具
 */
public class LoadBalancerPublisherClientUtils {

    /**
     * Shared static holders: contextConstant supplies tag and rpc-info keys, commonContext copies
     * and restores the RPC context, and extensionLayer receives the init, before and after hooks.
     */
    private static volatile ContextConstant contextConstant = ContextFactory.getContextConstantInstance();

    private static volatile Context commonContext = ContextFactory.getContextInstance();

    private static IExtensionLayer extensionLayer = ExtensionManager.getExtensionLayer();


    /**
     * Returns a lazy publisher, so nothing after the before-invoke hook runs until it is
     * subscribed. Femas reporting happens on the first element, on empty completion, or on error.
     */
    public static Publisher<Object> doExecuteRequest(final ReactiveHttpRequest request, final ReactiveLoadBalancer<ServiceInstance> reactiveLoadBalancer,
                                                     final PublisherHttpClient publisherClient) {

        // 1. 构建femas通用请求对象, 如RestTemplate和Feign的拦截器: 订阅该服务的规则, 并作为本次调用的请求供负载均衡选择实例
        final Request femasRequest = getFemasRequest(request);
        // The target service here carries only the URI host as its name and the local namespace,
        // as built by getFemasRequest.
        extensionLayer.clientInit(femasRequest.getTargetService());
        Context.setFemasRpcRequest(femasRequest);
        // 2. 调用前埋点，并复制rpc上下文以便在reactiveFeign的其他线程中restore
        final RpcContext rpcContext = extensionLayer.beforeClientInvoke(femasRequest, new ReactiveFeignHeaderUtils(request));
        // These literal keys are written for this call. fillTracingContext reads and then nulls
        // rpc-info entries keyed by contextConstant getters.
        Context.getRpcInfo().put("destination.interface", request.uri().getPath());
        Context.getRpcInfo().put("request.http.method", request.method());
        // The copy is taken on the calling thread, because the flatMapMany lambda below may run on
        // a different thread.
        final Object rpcContextInfo = commonContext.getCopyRpcContext();


        // 3. 调用下游
        final AtomicReference<URI> lbUrlRef = new AtomicReference<URI>();
        final AtomicReference<ReactiveHttpResponse> respRef = new AtomicReference<ReactiveHttpResponse>();
        final AtomicBoolean reportedRef = new AtomicBoolean(false);
        // The first element, or completion without one, reports the call once.
        final Runnable reportOnce = () -> {
            if (reportedRef.compareAndSet(false, true)) {
                doAfter(null, rpcContext, femasRequest, request, respRef.get(), lbUrlRef.get());
            }
        };
        // Only the first instance response from choose() is used, because Mono.from keeps one
        // element.
        return Mono.from(reactiveLoadBalancer.choose())
                .flatMapMany(serviceInstanceResponse -> {
                    // 调用下游请求需要在原请求的rpcContext中restore
                    commonContext.restoreRpcContext(rpcContextInfo);
                    URI lbUrl = LoadBalancerUriTools.reconstructURI(serviceInstanceResponse.getServer(), request.uri());
                    lbUrlRef.set(lbUrl);
                    ReactiveHttpRequest lbRequest = new ReactiveHttpRequest(request, lbUrl);
                    // For Mono clients, the inner ReactiveHttpClient is called directly so the
                    // response object can be captured. Its status then drives the 4xx/5xx error
                    // marking and the tracing result status in doAfter.
                    if (publisherClient instanceof MonoPublisherHttpClient) {
                        ReactiveHttpClient reactiveHttpClient = getReactiveHttpClient((MonoPublisherHttpClient) publisherClient);
                        // defer延迟到订阅时再执行请求
                        Mono<ReactiveHttpResponse> response = Mono.defer(() -> reactiveHttpClient.executeRequest(lbRequest));
                        return response.flatMap(resp -> {
                            respRef.set(resp);
                            // Mono.from keeps only the first body element, which matches the
                            // single-value Mono client.
                            return Mono.from(resp.body());
                        });
                    }
                    // For other publisher clients the response is never recorded, so respRef stays
                    // null and doAfter sees no HTTP status.
                    return publisherClient.executeRequest(lbRequest);
                })
                .doOnNext(result -> reportOnce.run())
                .doOnComplete(reportOnce)
                .doOnError(throwable -> {
                    Throwable error = null;
                    if (throwable instanceof Throwable) {
                        error = (Throwable) throwable;
                    }
                    // This error path calls doAfter directly, without checking or setting
                    // reportedRef.
                    doAfter(error, rpcContext, femasRequest, request, respRef.get(), lbUrlRef.get());
                });


    }

    /**
     * An error takes precedence. Otherwise a status of 400 or more is turned into an error. A
     * status of 503, for example, yields RuntimeException("503") with ErrorStatus.INTERNAL, while
     * a status of 200 or a null response leaves the Response without an error.
     */
    private static void doAfter(final Throwable error, final RpcContext rpcContext, final Request femasRequest,
                                final ReactiveHttpRequest request, final ReactiveHttpResponse response, final URI lbUrl) {
        com.tencent.tsf.femas.common.entity.Response femasResponse = new com.tencent.tsf.femas.common.entity.Response();
        if (error != null) {
            femasResponse.setError(error);
            femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
        } else if (response != null && response.status() >= 400) {
            femasResponse.setError(new RuntimeException(String.valueOf(response.status())));
            femasResponse.setErrorStatus(ErrorStatus.INTERNAL);
        }

        // The tracing context is filled before afterClientInvoke, so the hook receives the
        // completed tracing data through rpcContext.
        fillTracingContext(rpcContext, femasRequest, request, response, lbUrl);
        extensionLayer.afterClientInvoke(femasRequest, femasResponse, rpcContext);

        // Clears the request stored by Context.setFemasRpcRequest at the start of
        // doExecuteRequest.
        Context.cleanFemasRpcRequest();
    }

    /**
     * Copies local identity from system tags and remote details from the balanced URI, the target
     * instance metadata and the response into the RpcContext's TracingContext.
     */
    private static void fillTracingContext(final RpcContext rpcContext, final Request femasRequest,
                                           final ReactiveHttpRequest request, final ReactiveHttpResponse response, final URI lbUrl) {
        TracingContext tracingContext = rpcContext.getTracingContext();
        tracingContext.setProtocol("http");
        tracingContext.setLocalServiceName(Context.getSystemTag(contextConstant.getServiceName()));
        tracingContext.setLocalNamespaceId(Context.getSystemTag(contextConstant.getNamespaceId()));
        tracingContext.setLocalInstanceId(Context.getSystemTag(contextConstant.getInstanceId()));
        tracingContext.setLocalApplicationVersion(Context.getSystemTag(contextConstant.getApplicationVersion()));

        tracingContext.setLocalHttpMethod(Context.getRpcInfo().get(contextConstant.getRequestHttpMethod()));
        tracingContext.setLocalInterface(Context.getRpcInfo().get(contextConstant.getInterface()));
        tracingContext.setLocalIpv4(Context.getSystemTag(contextConstant.getLocalIp()));
        String localPort = Context.getSystemTag(contextConstant.getLocalPort());
        // An empty or missing tag leaves the local port unset. A non-numeric tag makes
        // Integer.valueOf throw NumberFormatException.
        if (StringUtils.isNotEmpty(localPort)) {
            tracingContext.setLocalPort(Integer.valueOf(localPort));
        }

        tracingContext.setRemoteHttpMethod(request.method());
        if (lbUrl != null) {
            tracingContext.setRemoteInterface(lbUrl.getPath());
            tracingContext.setRemoteIpv4(lbUrl.getHost());
            // URI.getPort returns -1 when the reconstructed URI has no explicit port.
            tracingContext.setRemotePort(lbUrl.getPort());
        }

        // This class never sets a target instance on femasRequest, so these fields are filled only
        // when the same Request object was given one during the hooks.
        com.tencent.tsf.femas.common.entity.ServiceInstance serviceInstance = femasRequest.getTargetServiceInstance();
        if (serviceInstance != null && serviceInstance.getAllMetadata() != null) {
            tracingContext.setRemoteApplicationVersion(serviceInstance.getMetadata(contextConstant.getMetaApplicationVersionKey()));
            tracingContext.setRemoteInstanceId(serviceInstance.getMetadata(contextConstant.getMetaInstanceIdKey()));
        }

        Service targetService = femasRequest.getTargetService();
        if (targetService != null) {
            tracingContext.setRemoteServiceName(targetService.getName());
            tracingContext.setRemoteNamespaceId(targetService.getNamespace());
        }

        if (response != null) {
            tracingContext.setResultStatus(String.valueOf(response.status()));
        }

        // Resets the interface and method entries so a later call that reuses this rpc info does
        // not inherit them.
        Context.getRpcInfo().put(contextConstant.getInterface(), null);
        Context.getRpcInfo().put(contextConstant.getRequestHttpMethod(), null);
    }

    private static Request getFemasRequest(final ReactiveHttpRequest request) {
        Request femasRequest = new Request();

        URI uri = request.uri();
        Service service = new Service();
        if (uri != null) {
            service.setName(uri.getHost());
        }
        String namespace = Context.getSystemTag(contextConstant.getNamespaceId());
        service.setNamespace(namespace);

        femasRequest.setTargetService(service);
        return femasRequest;
    }


    /**
     * Reads the private field reactiveHttpClient by reflection, and throws NullPointerException
     * when MonoPublisherHttpClient has no such field of that type.
     */
    private static ReactiveHttpClient getReactiveHttpClient(MonoPublisherHttpClient monoPublisherHttpClient) {
        Field properties = ReflectionUtils.findField(MonoPublisherHttpClient.class,
                "reactiveHttpClient", ReactiveHttpClient.class);
        if (properties != null) {
            ReflectionUtils.makeAccessible(properties);
            return (ReactiveHttpClient) ReflectionUtils.getField(properties, monoPublisherHttpClient);
        }
        throw new NullPointerException("LoadBalancerPublisherClient don't have a reactiveHttpClient");
    }

}
