/*
 * Wraps another BlockingLoadBalancerClient, and both the choice of instance and the building of
 * the URI are left to it. After the delegate chooses, if the current context holds a femas RPC
 * request, the chosen instance is converted into a femas ServiceInstance by the converter for its
 * class. That instance is set as the request's target, wrapped together with the route's
 * destination rewrite when there is one. reconstructURI takes the URI the delegate builds and
 * passes it through PathRewriteUtil.
 */
package com.tencent.tsf.loadbalancer;

import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RequestRouteDestRewriteUtil;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RewriteServiceInstance;
import com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite.RouteDestRewrite;
import com.tencent.tsf.femas.common.context.Context;
import com.tencent.tsf.femas.common.entity.Request;
import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverter;
import com.tencent.tsf.femas.extension.springcloud.ilford.discovery.loadbalancer.DiscoveryServerConverterUtils;
import com.tencent.tsf.rewrite.PathRewriteUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.cloud.loadbalancer.blocking.client.BlockingLoadBalancerClient;

/**
 * The blocking load-balancer client with TSF governance: the instance chosen for a call becomes
 * the target instance of the call's femas request (as the route's destination rewrite sees it,
 * when it has one), and the URI rebuilt for that instance gets the rewrite's path.
 */
public class TsfBlockingLoadBalancerClient extends BlockingLoadBalancerClient {

    /**
     * Does the actual instance choice and URI building; the superclass is built only from the
     * factory.
     */
    private final BlockingLoadBalancerClient delegate;

    /**
     * Converters keyed by class, built once in the constructor and used to turn each chosen
     * instance into a femas instance.
     */
    private final Map<Class<?>, DiscoveryServerConverter> convertersMap;

    public TsfBlockingLoadBalancerClient(ReactiveLoadBalancer.Factory<ServiceInstance> loadBalancerClientFactory,
                                         BlockingLoadBalancerClient delegate, Collection<DiscoveryServerConverter> converters) {
        super(loadBalancerClientFactory);
        this.delegate = delegate;
        this.convertersMap = DiscoveryServerConverterUtils.getConverterMap(new ArrayList<>(converters));
    }

    @Override
    public <T> ServiceInstance choose(String serviceId, org.springframework.cloud.client.loadbalancer.Request<T> request) {
        ServiceInstance instance = delegate.choose(serviceId, request);
        Request femasRequest = Context.getFemasRpcRequest();
        // With no instance chosen, or no femas request in the context, nothing is recorded and the
        // delegate's result, which may be null, is returned as it is.
        if (instance != null && femasRequest != null) {
            com.tencent.tsf.femas.common.entity.ServiceInstance target = DiscoveryServerConverterUtils.convert(convertersMap, instance);
            RouteDestRewrite routeDestRewrite = RequestRouteDestRewriteUtil.getRouteDestRewrite();
            femasRequest.setTargetServiceInstance(routeDestRewrite == null ? target : rewriteServiceInstance(target, routeDestRewrite));
        }
        return instance;
    }

    /**
     * Only the id, service, host, port and metadata of the target are carried over to the rewrite
     * instance, along with the rewrite itself.
     */
    private static RewriteServiceInstance rewriteServiceInstance(com.tencent.tsf.femas.common.entity.ServiceInstance target,
                                                                 RouteDestRewrite routeDestRewrite) {
        RewriteServiceInstance rewriteServiceInstance = new RewriteServiceInstance();
        rewriteServiceInstance.setId(target.getId());
        rewriteServiceInstance.setService(target.getService());
        rewriteServiceInstance.setHost(target.getHost());
        rewriteServiceInstance.setPort(target.getPort());
        rewriteServiceInstance.setAllMetadata(target.getAllMetadata());
        rewriteServiceInstance.setRouteDestRewrite(routeDestRewrite);
        return rewriteServiceInstance;
    }

    @Override
    public URI reconstructURI(ServiceInstance serviceInstance, URI original) {
        // The delegate first builds the URI from the instance's host and port, and only then is
        // the path rewritten.
        return PathRewriteUtil.rewritePath(delegate.reconstructURI(serviceInstance, original));
    }
}
