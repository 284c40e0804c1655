/*
 * Swaps each cloud reactive Feign builder for a subclass whose client factory rewires
 * load-balanced clients. When a method's client is created, the inner factory builds it as usual.
 * A LoadBalancerPublisherClient is then opened by reflection for its balancer and inner client,
 * and replaced by a lambda that sends every request through
 * LoadBalancerPublisherClientUtils.doExecuteRequest. target must reach the inner factory before
 * create, which is why it is forwarded unchanged.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign.reactive;

import feign.MethodMetadata;
import feign.Target;

import java.lang.reflect.Field;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.util.ReflectionUtils;

import reactivefeign.ReactiveFeignBuilder;
import reactivefeign.cloud2.CloudReactiveFeign;
import reactivefeign.cloud2.publisher.LoadBalancerPublisherClient;
import reactivefeign.publisher.PublisherClientFactory;
import reactivefeign.publisher.PublisherHttpClient;
import reactivefeign.spring.config.AbstractReactiveFeignConfigurator;
import reactivefeign.spring.config.ReactiveFeignNamedContext;

/**
 * Reactive Feign clients that balance over a service's instances execute their requests through
 * {@link LoadBalancerPublisherClientUtils}: the last configurator of each client wraps its builder,
 * so that every {@link LoadBalancerPublisherClient} the builder makes hands its balancer and inner
 * client to the utility. A client retried on the next instance gets the retrying client instead and
 * is left as it is.
 */
public class LoadBalancerPublisherClientConfigurator extends AbstractReactiveFeignConfigurator {

    public LoadBalancerPublisherClientConfigurator() {
        super(Integer.MAX_VALUE);
    }

    @Override
    public ReactiveFeignBuilder configure(ReactiveFeignBuilder builder, ReactiveFeignNamedContext namedContext) {
        // Other builders make no LoadBalancerPublisherClient, so they are returned as they came.
        if (builder instanceof CloudReactiveFeign.Builder) {
            return new Builder<>(builder);
        }
        return builder;
    }

    /**
     * Constructed from the configured builder, it changes only buildReactiveClientFactory.
     */
    static class Builder<T> extends CloudReactiveFeign.Builder<T> {

        Builder(ReactiveFeignBuilder<T> builder) {
            super(builder);
        }

        @Override
        public PublisherClientFactory buildReactiveClientFactory() {
            PublisherClientFactory publisherClientFactory = super.buildReactiveClientFactory();
            return new PublisherClientFactory() {
                @Override
                public void target(Target target) {
                    publisherClientFactory.target(target);
                }

                @Override
                public PublisherHttpClient create(MethodMetadata methodMetadata) {
                    PublisherHttpClient publisherClient = publisherClientFactory.create(methodMetadata);
                    // Any other client, the retrying one included, is used as the inner factory
                    // built it.
                    if (!(publisherClient instanceof LoadBalancerPublisherClient)) {
                        return publisherClient;
                    }
                    // Both names must match the private fields of LoadBalancerPublisherClient;
                    // they are read once per method when the client is created, not on each
                    // request.
                    ReactiveLoadBalancer<ServiceInstance> reactiveLoadBalancer = getField(publisherClient, "reactiveLoadBalancer");
                    PublisherHttpClient delegate = getField(publisherClient, "publisherClient");
                    return request -> LoadBalancerPublisherClientUtils.doExecuteRequest(request, reactiveLoadBalancer, delegate);
                }
            };
        }
    }

    /**
     * The cast to V is unchecked, so a field of another type fails only where the caller uses it.
     */
    @SuppressWarnings("unchecked")
    private static <V> V getField(PublisherHttpClient loadBalancerPublisherClient, String name) {
        Field field = ReflectionUtils.findField(LoadBalancerPublisherClient.class, name);
        ReflectionUtils.makeAccessible(field);
        return (V) ReflectionUtils.getField(field, loadBalancerPublisherClient);
    }
}
